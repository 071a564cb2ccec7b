package de.torderen.xml.pullparser;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Container für das Tupel eines vollen XML Baums,
 * welches durch eine beliebiege Klasse abgebildet werden soll
 */
public class XMLRootPathObject {
	
	/**
	 * Keys are the ids returned by the add methods; copies keep their template's id so those ids
	 * reach the values.
	 */
	protected HashMap<Integer, XmlPathObject> pathObjectMap = new HashMap<Integer, XmlPathObject>(); //int = Id, value = der value

	/**
	 * liefert den leeren String oder einen Wert, aber niemal null
	 * @param id der key
	 * @return
	 */
	public String getValue(int id) {
		XmlPathObject obj = pathObjectMap.get(id);

		// An id that belongs to a list object yields "" here rather than an error.
		if (obj != null && obj instanceof XmlValueObject) {
			XmlValueObject value = (XmlValueObject)obj; 
			
			if (value.value != null) {
				return value.value;
			}
		}
			
		return "";
	}
	
	/**
	 * liefert eine leere Liste oder die Werte, aber niemal null
	 * @param id der key
	 * @return
	 */
	public ArrayList<String> getListValue(int id) {
		XmlPathObject obj = pathObjectMap.get(id);

		if (obj != null && obj instanceof XmlListObject) {
			XmlListObject value = (XmlListObject)obj; 
			
			if (value.values != null) {
				// The stored list itself is returned, so changes by the caller alter this
				// container's values.
				return value.values;
			}
		}
			
		return new ArrayList<String>();
	}
}
