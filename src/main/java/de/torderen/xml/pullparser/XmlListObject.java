package de.torderen.xml.pullparser;

import java.util.ArrayList;

/**
 * Container Objekt, welches alle XmlWerte die in einen Pfad/Attribut auftauchen, stückweise zusammenfügt 
 * und letztlich als ArrayList<String> zurückliefert
 */
public class XmlListObject extends XmlPathObject {
	
	protected ArrayList<String> values = new ArrayList<String>();
	
	public XmlListObject() {
	}
	
	/**
	 * Setzt geborgenen Wert und hängt diesen bei der Liste an
	 */
	@Override
	public void setValue(String value) {
		this.values.add(value);
		// empty stays true so that every further occurrence is also appended; value objects stop
		// after the first.
		empty = true;
	}

	@Override
	protected XmlListObject getCopy() {
		// The private constructor skips the counter so the copy keeps the template's id.
		XmlListObject pjo = new XmlListObject(false);
		
		pjo.id = this.id; //Id übernehmen, nicht neu vergeben
		pjo.path = this.path;
		pjo.attribute = this.attribute;
		pjo.pathCondition = this.pathCondition;
		pjo.attributeCondition = this.attributeCondition;
		pjo.conditionValue = this.conditionValue;

		// The list is cloned so appending in a copy does not alter the template or other copies.
		pjo.values = (ArrayList<String>) this.values.clone();
		pjo.active = this.active;
		pjo.conditionFulfilled = this.conditionFulfilled;
		pjo.empty = this.empty;
		
		return pjo;
	}
	
	private XmlListObject(boolean calculateId) {
		super(calculateId);
	}
}
