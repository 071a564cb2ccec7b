package de.torderen.xml.pullparser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * XmlParser auf Basis des XmlPullParser
 */
public class T21XmlParser implements IT21XmlParser {

	
	private String id;
	
	private XmlPullParser xpp;
	private ArrayList<XmlPathObject> pathObjects = new ArrayList<XmlPathObject>(); 
	private ArrayList<XMLRootPathObject> finishedRootObjects;
	private String rootPath;
	
	private InputStream is;
	private String url;
	// the stream setDocumentUrl opened itself; it is closed once parsed or replaced
	private InputStream urlStream;
	
	
	/* (non-Javadoc)
	 * @see de.torderen.xml.pullparser.IT21XmlParser#setDocumentId(java.lang.String)
	 */
	@Override
	public void setDocumentId(String id) {
		this.id = id;
	}
	
	/* (non-Javadoc)
	 * @see de.torderen.xml.pullparser.IT21XmlParser#setDocument(java.io.InputStream)
	 */
	@Override
	public void setDocument(InputStream is) {
		XmlPullParserFactory factory;
		try {
			// The stream is kept so that reset can hand it to a new pull parser; a stream already
			// consumed by parsing yields no further events then.
			this.is = is;
			
			factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			xpp = factory.newPullParser();
			
			// A null encoding lets the pull parser detect the encoding from the document itself.
			xpp.setInput(is, null);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
	}
	
	/* (non-Javadoc)
	 * @see de.torderen.xml.pullparser.IT21XmlParser#setDocumentUrl(java.lang.String)
	 */
	@Override
	public void setDocumentUrl(String url) {
		XmlPullParserFactory factory;
		this.url = url;
		// A document that cannot be opened leaves no parser, so startParsing finds no results
		// instead of those of an earlier document.
		xpp = null;
		closeUrlStream();
		
		if (url.startsWith("http://") || url.startsWith("https://")) {
			try {
				URL url1 = new URL(url);
				// The opened URL stream is kept until parsed, and reset with a URL re-opens the
				// connection instead of reusing it.
				urlStream = url1.openStream();
			     factory = XmlPullParserFactory.newInstance();
					factory.setNamespaceAware(true);
					xpp = factory.newPullParser();
					xpp.setInput(urlStream, null);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			try {
				File file = new File(url);
				FileInputStream fis;
				
				fis = new FileInputStream(file);
				urlStream = fis;
				
				factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				xpp = factory.newPullParser();
				
				xpp.setInput(fis, null);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see de.torderen.xml.pullparser.IT21XmlParser#setRootPath(java.lang.String)
	 */
	@Override
	public void setRootPath(String rootPath) {
		this.rootPath  = rootPath;
	}
	

	/* (non-Javadoc)
	 * @see de.torderen.xml.pullparser.IT21XmlParser#addPath(java.lang.String, java.lang.String)
	 */
	@Override
	public int addPath(String path, String attribute) {
		XmlValueObject objekt = new XmlValueObject();
		// rootPath is concatenated as is; if setRootPath was not called first, the stored path
		// starts with the text "null".
		objekt.path = rootPath+path;
		objekt.attribute = attribute;
		
		pathObjects.add(objekt);
		return objekt.id;
	}
	
	/* (non-Javadoc)
	 * @see de.torderen.xml.pullparser.IT21XmlParser#addPathCondition(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public int addPathCondition(String conditionPath, String attributeCondition, String conditionValue, String path, String attribute) { 
		XmlValueObject objekt = new XmlValueObject();
		// Example: rootPath "/a", conditionPath "/b", path "/c" gives path "/a/b/c" and
		// pathCondition "/a/b"; the condition is checked on the ancestor, the value is read from
		// the descendant.
		objekt.path = rootPath+conditionPath+path;
		objekt.attribute = attribute;
		objekt.pathCondition = rootPath+conditionPath;
		objekt.attributeCondition = attributeCondition;
		objekt.conditionValue = conditionValue;
		
		pathObjects.add(objekt);
		return objekt.id;
	}
	
	/* (non-Javadoc)
	 * @see de.torderen.xml.pullparser.IT21XmlParser#addPathForValueList(java.lang.String, java.lang.String)
	 */
	@Override
	public int addPathForValueList(String path, String attribute) {
		XmlListObject objekt = new XmlListObject();
		objekt.path = rootPath+path;
		objekt.attribute = attribute;
		
		pathObjects.add(objekt);
		return objekt.id;
    }
	
	/* (non-Javadoc)
	 * @see de.torderen.xml.pullparser.IT21XmlParser#startParsing()
	 */
	@Override
	public void startParsing() {
            int eventType;
            HashSet<XmlPathObject> activePathObjects;
            // Holds the slash-separated path of the open elements, e.g. "/root/item/name"; each
            // start tag appends "/name" and each end tag removes the last segment.
            StringBuffer tmpPathBuffer = new StringBuffer(1024);
            String currentPath = "";
            XMLRootPathObject tmpRootObj = null;
            
            try {
                    if (xpp == null) {
                    	throw new XmlPullParserException("no document could be opened");
                    }
                    eventType = xpp.getEventType();
                    tmpPathBuffer = new StringBuffer(1024);
                    // Results are rebuilt on each run, so lists returned by an earlier
                    // getRootObjects call are not updated by a later parse.
                    finishedRootObjects = new ArrayList<XMLRootPathObject>();
                    activePathObjects = new HashSet<XmlPathObject>();
                    
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                    	if(eventType == XmlPullParser.START_TAG) {
                    		/*
                    		 * TODO:
                    		 * Punkt:
                    		 * 		1.) GetName immer aufwendig?
                    		 * 		2.) SB durch SB.toString ersetzen?
                    		 */
                    		tmpPathBuffer.append("/");
                    		tmpPathBuffer.append(xpp.getName());
                    		currentPath = tmpPathBuffer.toString();
                    		
                    		// Each time the exact root path opens, a new container starts; the
                    		// values found until its end tag belong to it.
                    		if (currentPath.equals(this.rootPath)) { 	//Ab hier beginnen wir ein neues Objekt zu parsen
                    			tmpRootObj = new XMLRootPathObject(); //Neuen Knoten Container anlegen
                    		}
                    		
                    		
                    		// startsWith also accepts sibling names sharing a prefix, e.g. root
                    		// "/a/item" matches "/a/items".
                    		if (currentPath.equals(this.rootPath) || currentPath.startsWith(this.rootPath)) {
                    			/*
                    			 * Überall wo der Pfad stattfindet wird das Paar in aktives Pfadobjekt umgewandelt
                    			 * -> Die XmlPullObjekte werden NIE direkt betroffen!
                    			 */
                    			for (XmlPathObject pathObj : this.pathObjects) {
                    				// contains relies on equals over path and condition fields, so
                    				// each configured object gets at most one active copy per root
                    				// element.
                    				if ((pathObj.path.equals(currentPath) || 
                    						(pathObj.pathCondition != null && pathObj.pathCondition.equals(currentPath))) && !activePathObjects.contains(pathObj)) {
                    								// The templates in pathObjects are never written to;
                    								// only copies collect values, so each root element
                    								// starts from the template state.
                    								activePathObjects.add(pathObj.getCopy());
                    				}
                    			}

                    			for (XmlPathObject activeCopy: activePathObjects) {
                    				if (activeCopy.path.equals(currentPath) || (activeCopy.pathCondition != null && activeCopy.pathCondition.equals(currentPath))) { 		//XML TAG ist ja explizit gesetzt
                    					activeCopy.active = true;
                    				} else  {
                    					// Activity is recomputed on every start tag, so entering
                    					// any child of a matched element deactivates it and later
                    					// text inside the child is not taken.
                    					activeCopy.active = false; //Nur XML TAG off LÄNGER aktiv sein lassen!
                    				}


                    				/* Fall 1: einfache WERTE aus TAGS erzeugen */
                    				if (activeCopy.pathCondition == null && activeCopy.attribute != null &&
                    					activeCopy.active && activeCopy.path.equals(currentPath) &&
                    						activeCopy.empty) {
                    						// The empty flag makes only the first matching
                    						// occurrence per root element stick for value objects.
                    						activeCopy.setValue(xpp.getAttributeValue(null, activeCopy.attribute));
                    				}

                    				/* Fall 2: Bedingungen auf ATTRIBUTE erkennen */
                    				if (!activeCopy.conditionFulfilled && activeCopy.pathCondition != null && 
                    						activeCopy.pathCondition.equals(currentPath) && activeCopy.attributeCondition != null) {
                    						String value = xpp.getAttributeValue(null, activeCopy.attributeCondition); //Attribut ermitteln

                    						// Called on conditionValue, so a condition with a null
                    						// conditionValue throws a NullPointerException once
                    						// its element is reached.
                    						if (activeCopy.conditionValue.equals(value)) {
                    								activeCopy.conditionFulfilled = true; //Wenn erfüllt Wert zuweisen
                    								/* WERT DIREKT UNTEN ZUWEISEN */
                    						}
                    				}

                    				/* UND Attribute auch gleich setzen, wenn zuvor die Bedingung erfüllt wurde */
                    				if (activeCopy.pathCondition != null && activeCopy.conditionFulfilled && activeCopy.attribute != null &&
                    										activeCopy.active && activeCopy.path.equals(currentPath) && activeCopy.empty) {
                    								activeCopy.setValue(xpp.getAttributeValue(null, activeCopy.attribute));
                    				}
                    			} //for xml - pjo	
                    		}
                    	} else if (eventType == XmlPullParser.TEXT) 	{ //Textfragment
                    		/*
                    		 * Für jedes Text Fragment muss getestet werden ob es eins unserer Aktiven Kopien ist UND WENN auch direkt ausgefüllt werden!
                    		 */
                    		
                    		for (XmlPathObject activeCopy: activePathObjects) {
                    			/* Fall 1: Wert ohne Bedingung UND AKTIV */
                    			if (activeCopy.pathCondition == null && activeCopy.attribute == null &&
                    					activeCopy.active && activeCopy.path.equals(currentPath) && activeCopy.empty) {
                    						// A text event can be split (e.g. around entities);
                    						// only the first fragment is kept for value objects.
                    						activeCopy.setValue(xpp.getText());
                    			}

                    			/* Fall 2: Wert mit bedingung auf andere Werte */
                    			if (activeCopy.pathCondition != null && 
                    					activeCopy.attributeCondition == null && activeCopy.pathCondition.equals(currentPath)) {
                    						String value = xpp.getText(); //Hier Wert ermitteln

                    						if (activeCopy.conditionValue.equals(value)) {
                    								activeCopy.conditionFulfilled = true; //Wenn erfüllt, Bedingung setzen
                    								/* WERT UNTEN DIREKT MIT DIESEM WERT FÜLLEN! */
                    						}
                    			}

                    			/* Fall 2.2: Bedingung nun erfüllt, jetzt setzen wir den WERT */
                    			if (activeCopy.conditionFulfilled && activeCopy.attribute == null &&
                    					activeCopy.active && activeCopy.path.equals(currentPath) && activeCopy.empty) {
                    						activeCopy.setValue(xpp.getText());
                    			}
                    		}
                    	} else if (eventType == XmlPullParser.END_TAG) { // end element
                    		// The null check on tmpRootObj is absent: if the root element's end is
                    		// reached without a matching start, this line throws a
                    		// NullPointerException.
                    		if (rootPath.equals(currentPath)) {
                    			/*
                    			 * Alle aktiven Kopien werden dem Root-Objekt übergeben,
                    			 * danach beginnt ein neuer Satz aktiver Kopien
                    			 */
                    			for (XmlPathObject val : activePathObjects) {
                    				tmpRootObj.pathObjectMap.put(val.id, val);
                    			}
                    			
                    			finishedRootObjects.add(tmpRootObj);
                    			// Copies of this root element are handed to the container before
                    			// the set is replaced, so nothing leaks into the next root
                    			// element.
                    			activePathObjects = new HashSet<XmlPathObject>();
                    		} 
                    		
                    		for (XmlPathObject activeCopy: activePathObjects) {
                    			if (activeCopy.path.equals(currentPath)) {
                    							activeCopy.active = false; //Pfadelement, welches man verlässt wird DEAKTIVIERT
                    			}
                    		}
                    		
                    		// Removes the last "/name" segment, e.g. "/a/b/c" becomes "/a/b";
                    		// currentPath must be refreshed for the next text or end event.
                    		tmpPathBuffer.replace(tmpPathBuffer.lastIndexOf("/"), tmpPathBuffer.length(), "");
                    		currentPath = tmpPathBuffer.toString();  
                    	}


                            eventType = xpp.next();
                    }
            } catch (XmlPullParserException e) {
                    e.printStackTrace();
                    // A document that fails to parse yields no results rather than a part of them
                    finishedRootObjects = new ArrayList<XMLRootPathObject>();
            } catch (IOException e2) {
                    e2.printStackTrace();
                    finishedRootObjects = new ArrayList<XMLRootPathObject>();
            } finally {
                    closeUrlStream();
            }
    }

	private void closeUrlStream() {
		if (urlStream != null) {
			try {
				urlStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			urlStream = null;
		}
	}
	
	/* (non-Javadoc)
	 * @see de.torderen.xml.pullparser.IT21XmlParser#getRootObjects()
	 */
	@Override
	public ArrayList<XMLRootPathObject> getRootObjects() {
		return finishedRootObjects;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Must stay consistent with equals; both use id, root path and the path objects but not
		// the input source.
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result
				+ ((pathObjects == null) ? 0 : pathObjects.hashCode());
		result = prime * result
				+ ((rootPath == null) ? 0 : rootPath.hashCode());
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof T21XmlParser)) {
			return false;
		}
		T21XmlParser other = (T21XmlParser) obj;
		if (id == null) {
			if (other.id != null) {
				return false;
			}
		} else if (!id.equals(other.id)) {
			return false;
		}
		if (pathObjects == null) {
			if (other.pathObjects != null) {
				return false;
			}
		} else if (!pathObjects.equals(other.pathObjects)) {
			return false;
		}
		if (rootPath == null) {
			if (other.rootPath != null) {
				return false;
			}
		} else if (!rootPath.equals(other.rootPath)) {
			return false;
		}
		return true;
	}
	
	/**
	 * Durchsucht alle Elemente in pathObjects nach dem ersten Vorkommen, welches dem Objekt mit path gleicht, ansonsten null
	 * @param path
	 */
	protected XmlPathObject getPathObject(String path, String attribute) {
		XmlValueObject conf = new XmlValueObject();
		conf.path = rootPath+path;
		conf.attribute = attribute;   //Value for value types
		
		int index = pathObjects.indexOf(conf);
		// indexOf returns -1 when absent; the upper bound always holds for a found index.
		if (index >= 0 && index < pathObjects.size()) { //firstElement
			return pathObjects.get(index);
		} else {
			return null;
		}
	}
	
	/**
	 * Durchsucht alle Elemente in pathObjects nach dem ersten Vorkommen, welches dem Objekt mit path gleicht, ansonsten null
	 * @param path
	 */
	protected XmlPathObject getPathObject(String conditionPath, String attributeCondition, String conditionValue, String path, String attribute) {
		XmlValueObject conf = new XmlValueObject();
		conf.path = rootPath+conditionPath+path;
		conf.attribute = attribute;					//Value for value types
		conf.pathCondition = rootPath+conditionPath;
		conf.attributeCondition = attributeCondition;
		conf.conditionValue = conditionValue;
		
		int index = pathObjects.indexOf(conf);
		if (index >= 0 && index < pathObjects.size()) { //firstElement
			return pathObjects.get(index);
		} else {
			return null;
		}
	}
	
	/**
	 * DIREKTES hinzufügen von Configobjekten, die wir dann nutzen, um die entsprechenden Werte ZU KOPIEREN
	 * @param confObj
	 */
	protected void addPathObject(XmlPathObject confObj) {
		this.pathObjects.add(confObj);
	}

	@Override
	public void reset() {
		//Flusht alle alten Daten aus den Fragmenten
		if (pathObjects != null) {
			// The list is emptied in place, so shared objects handed over from another parser stay
			// untouched but are no longer referenced here.
			pathObjects.clear();
		}
		
		if (finishedRootObjects != null) {
			finishedRootObjects.clear();
		}
		
		//und setzt auf neuen Parser
		if (is != null) {
			// The stream wins over the URL when both were set.
			setDocument(is);
		} else if (url != null) {
			setDocumentUrl(url);
		}
	}
}
