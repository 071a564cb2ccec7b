package de.torderen.xml.pullparser;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * Interface für XmlParser
 */
public interface IT21XmlParser {

	/**
	 * Setzt eine Id für das aktuelles Xml
	 * @param id
	 */
	abstract void setDocumentId(String id);
	
	/**
	 * Setzt Inputstream als Datenquelle
	 * @param is
	 */
	abstract void setDocument(InputStream is);
	
	/**
	 * Setzt Pfad oder Url für das zu parsende Dokument
	 * @param url
	 */
	abstract void setDocumentUrl(String url);
	
	/**
	 * Definiert das Stammelement für den rootPath
	 * @param rootPath
	 */
	abstract void setRootPath(String rootPath);
	
	/**
	 * Fügt einen Pfad bestehend aus rootPath + path + attribute hinzu
	 * @param path ohne RootPath zu erweitern
	 * @param attribute Optional
	 * @return die Id des Pfades
	 */
	abstract int addPath( String path, String attribute);
	
	/**
	 * Fügt Pfad bestehend aus rootPath + conditionPath + path hinzu, welcher nur bei erfülltem pathCondition,
	 * attributeCondition und mit conditionValue übereinstimmende Werte berücksichtigt
	 * @param conditionPath zweiter Pfad welcher mit rootPath addiert wird
	 * @param attributeCondition optional, kann null sein
	 * @param conditionValue
	 * @param path
	 * @param attribute
	 * @return die Id des Pfades
	 */
	abstract int addPathCondition(String conditionPath, String attributeCondition, String conditionValue, String path, String attribute);
	
	/**
	 * Fügt Pfad bestehend aus rootPath + path + attribute hinzu, liefert am Ende des Parsevorgangs die Ergebnisse
	 * als ArrayList<String>
	 * @param path
	 * @param attribute
	 * @return die Id des Pfades
	 */
	abstract int addPathForValueList(String path, String attribute);
	
	/**
	 * Startet den Parsevorgang
	 */
	abstract void startParsing();
	
	/**
	 * Liefert alle Elemente auf denen vorher rootPath definiert wurde
	 * @return ArrayList mit einem XMLRootPathObject je rootPath-Element
	 */
	abstract ArrayList<XMLRootPathObject> getRootObjects();
	
	/**
	 * Setzt Parser für erneutes Parsen zurück und flusht alle Inhalte
	 */
	void reset();
}
