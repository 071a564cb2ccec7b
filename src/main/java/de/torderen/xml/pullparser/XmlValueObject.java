package de.torderen.xml.pullparser;

/**
 * Container Objekt, welches den Wert einer bestimmten Kombination aus Pfad/Attribut beherbergt
 * und beim Erkennen unseres Pfades mit dem Wert befüllt wird
 * Achtung Equals und HashCode stellen einen Equals Vergleich von Pfad und Attribute her, nicht des Values!
 */
public class XmlValueObject extends XmlPathObject {
	
	protected String value;
	
	/**
	 * Setzt geborgenen Wert
	 */
	@Override
	public void setValue(String value) {
		this.value = value;
		// Marks the object as filled so parsing stops overwriting it for this root element.
		empty = false;
	}

	@Override
	protected XmlValueObject getCopy() {
		// Copies keep the template's id and do not advance the shared counter.
		XmlValueObject pjo = new XmlValueObject(false);
		
		pjo.id = this.id; //Id übernehmen, nicht neu vergeben
		pjo.path = this.path;
		pjo.attribute = this.attribute;
		pjo.pathCondition = this.pathCondition;
		pjo.attributeCondition = this.attributeCondition;
		pjo.conditionValue = this.conditionValue;

		pjo.value = this.value;
		pjo.active = this.active;
		pjo.conditionFulfilled = this.conditionFulfilled;
		pjo.empty = this.empty;

		
		return pjo;
	}
	
	/**
	 * privater constructor, NUR für copy gedacht
	 * @param calculateId ob die Id hochgezählt werden soll -> bei Copy NIE
	 */
	private XmlValueObject(boolean calculateId) {
		super(calculateId);
	}
	
	/**
	 * Every public construction, including the probe objects built for lookups, consumes an id
	 * from the shared counter.
	 */
	public XmlValueObject() { //normaler Constructor zählt die Id hoch
		super();
	}
}
