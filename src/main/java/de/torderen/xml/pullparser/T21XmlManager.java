package de.torderen.xml.pullparser;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * Verwaltet die Parser verschiedener Dokumente als Singleton und übernimmt bereits bekannte Pfadobjekte
 * vom letzten Parser. Neu geparst wird nur, wenn sich der neue Parser vom letzten unterscheidet.
 */
public class T21XmlManager implements IT21XmlParser{
	
	/**
	 * Holds only the most recent document's parser; each setDocumentId replaces newParser, so
	 * older parsers are discarded rather than cached.
	 */
	private static T21XmlManager singletonInstance;
	private T21XmlParser lastParser = null;
	private T21XmlParser newParser = null;
	
	/**
	 * privater Constuctor
	 */
	private T21XmlManager() {
	}
	
	/**
	 * Liefert die Singleton Instanz dieses Managers
	 * @return
	 */
	public static T21XmlManager getInstance() {
		// Lazy creation without synchronization; two threads calling this at once can each build
		// their own instance.
		if (singletonInstance == null) {
			singletonInstance = new T21XmlManager();
		}
		
		return singletonInstance;
	}
	
	/* (non-Javadoc)
	 * @see de.torderen.xml.pullparser.IT21XmlParser#setDocumentId(java.lang.String)
	 */
	@Override
	public void setDocumentId(String id) {
		// Every document setup must start here: setDocument, setDocumentUrl, setRootPath and the
		// add methods dereference newParser and fail with a NullPointerException before the first
		// call.
		newParser = new T21XmlParser();
		newParser.setDocumentId(id);
	}

	/* (non-Javadoc)
	 * @see de.torderen.xml.pullparser.IT21XmlParser#setDocument(java.io.InputStream)
	 */
	@Override
	public void setDocument(InputStream is) {
		newParser.setDocument(is);
	}

	/* (non-Javadoc)
	 * @see de.torderen.xml.pullparser.IT21XmlParser#setDocumentUrl(java.lang.String)
	 */
	@Override
	public void setDocumentUrl(String url) {
		newParser.setDocumentUrl(url);
	}

	/* (non-Javadoc)
	 * @see de.torderen.xml.pullparser.IT21XmlParser#setRootPath(java.lang.String)
	 */
	@Override
	public void setRootPath(String rootPath) {
		newParser.setRootPath(rootPath);
	}

	/**
	 * Prüft alte Objekte ob diese vorhanden sind, falls ja werden diese dem neuen Parser geschenkt, 
	 * ansonsten wird ein neues angelegt
	 * Anschliesend wird die id des Paths zurückgegeben
	 */
	@Override
	public int addPath(String path, String attribute) {
		if (lastParser != null) {
			// Lookup uses the last parser's rootPath, so a reused object only matches when both
			// parsers share the same root path prefix.
			XmlPathObject pathObj = lastParser.getPathObject(path, attribute);
			// The same instance, not a copy, is shared between the old and new parser, so its id
			// stays stable and the id handed out earlier still addresses the same values.
			if  ((pathObj != null) && (pathObj instanceof XmlValueObject)) { //Daten von altem Parser verwenden
				newParser.addPathObject(pathObj);
				return pathObj.id;
			}
		}
		
		return newParser.addPath(path, attribute);
	}

	/* (non-Javadoc)
	 * @see de.torderen.xml.pullparser.IT21XmlParser#addPathCondition(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public int addPathCondition(String conditionPath,
			String attributeCondition, String conditionValue, String path,
			String attribute) {
		if (lastParser != null) {
			XmlPathObject pathObj = lastParser.getPathObject(conditionPath, attributeCondition, conditionValue, path, attribute);
			if  ((pathObj != null) && (pathObj instanceof XmlValueObject)) { //Daten von altem Parser verwenden
				newParser.addPathObject(pathObj);
				return pathObj.id;
			}
		}

		return newParser.addPathCondition(conditionPath, attributeCondition, conditionValue, path, attribute);
	}

	@Override
	public int addPathForValueList(String path, String attribute) {
		if (lastParser != null) {
			XmlPathObject pathObj = lastParser.getPathObject(path, attribute);
			// A list request only reuses an XmlListObject; a value object registered under the
			// same path and attribute is ignored and a fresh list object is created instead.
			if  ((pathObj != null) && (pathObj instanceof XmlListObject)) { //Daten von altem Parser verwenden
				newParser.addPathObject(pathObj);
				return pathObj.id;
			}
		}
		
		return newParser.addPathForValueList(path, attribute);
	}

	/* (non-Javadoc)
	 * @see de.torderen.xml.pullparser.T21XmlParser#startParsing()
	 */
	/**
	 * Vergleicht ob vorheriger Parser identisch zu jetzigem und führt nur bei UNTERSCHIEDEN neu parsen aus!
	 */
	@Override
	public void startParsing() {
		// Equality compares document id, root path and the path objects' configuration, not the
		// stream or file, so two different documents with the same id are treated as identical and
		// the second is never parsed.
		if (!newParser.equals(lastParser)) {
			newParser.startParsing();
			// lastParser only advances after a real parse; on reuse, newParser's stream stays
			// unread and results still come from the earlier parser.
			lastParser = newParser;
			
			System.out.println("Anderer Parser -> Neues Parsen!");
		} else {
			System.out.println("GLEICHER PARSER -> Reuse!");
		}
	}
	
	/**
	 * Liefert alle Elemente auf denen vorher rootPath definiert wurde vom letzten Parser im Manager
	 * @return ArrayList mit einem XMLRootPathObject je rootPath-Element
	 */
	@Override
	public ArrayList<XMLRootPathObject> getRootObjects() {
		// Throws a NullPointerException if startParsing has never run, because lastParser is still
		// null.
		return lastParser.getRootObjects();
	}

	/* (non-Javadoc)
	 * @see de.torderen.xml.pullparser.IT21XmlParser#reset()
	 */
	@Override
	public void reset() {
		// Only the pending parser is reset; lastParser keeps its results for the reuse check.
		if (newParser != null) {
			newParser.reset();
		}
	}
}
