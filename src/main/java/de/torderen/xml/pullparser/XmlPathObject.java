package de.torderen.xml.pullparser;

/**
 * Container Objekt, welches alle Werte einer bestimmten Kombination aus Pfad/Attribut beherbergt
 * und beim Erkennen unseres Pfades mit dem Wert befüllt wird
 * Achtung Equals und HashCode stellen einen Equals Vergleich von Pfad und Attribute her, nicht des Values!
 */
public abstract class XmlPathObject {
	protected	 String 	path;
	protected	 String 	attribute;
	protected	 String 	pathCondition;
	protected	 String 	attributeCondition;
	protected	 String 	conditionValue;

	protected   boolean  	active = false; 			  	 //Standardmäßig inaktiv
	protected   boolean    conditionFulfilled = false; 	 //Wenn pathCondition vorhanden ist, wird überprüft ob dieses Condition erfüllt ist
	protected   boolean	empty = true;
	
	/**
	 * Shared across all instances and parsers and never reset, so ids are unique per process run
	 * but not between runs; unsynchronized increments from several threads can hand out duplicate
	 * ids.
	 */
	private static int  idCounter;
	protected	 int 		id;
	
	public XmlPathObject() {
		id = idCounter;
		idCounter++;
	}
	
	/**
	 * With false, id stays 0 until the caller assigns one; only getCopy uses this.
	 */
	protected XmlPathObject(boolean calculateId) {
		if (calculateId) {
			id = idCounter;
			idCounter++;
		}
	}
	
	/**
	 * Methode zum setzen des Wertes im Objekt
	 * @param value
	 */
	public abstract void setValue(String value);

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Covers only configuration fields; value, id and state flags are excluded so active
		// copies and templates compare equal by configuration.
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((attribute == null) ? 0 : attribute.hashCode());
		result = prime
				* result
				+ ((attributeCondition == null) ? 0 : attributeCondition
						.hashCode());
		result = prime * result
				+ ((conditionValue == null) ? 0 : conditionValue.hashCode());
		result = prime * result + ((path == null) ? 0 : path.hashCode());
		result = prime * result
				+ ((pathCondition == null) ? 0 : pathCondition.hashCode());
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
		// A list object and a value object with the same configuration are equal, which lets the
		// manager find either type and then filter by instanceof.
		if (!(obj instanceof XmlPathObject)) {
			return false;
		}
		XmlPathObject other = (XmlPathObject) obj;
		if (attribute == null) {
			if (other.attribute != null) {
				return false;
			}
		} else if (!attribute.equals(other.attribute)) {
			return false;
		}
		if (attributeCondition == null) {
			if (other.attributeCondition != null) {
				return false;
			}
		} else if (!attributeCondition.equals(other.attributeCondition)) {
			return false;
		}
		if (conditionValue == null) {
			if (other.conditionValue != null) {
				return false;
			}
		} else if (!conditionValue.equals(other.conditionValue)) {
			return false;
		}
		if (path == null) {
			if (other.path != null) {
				return false;
			}
		} else if (!path.equals(other.path)) {
			return false;
		}
		if (pathCondition == null) {
			if (other.pathCondition != null) {
				return false;
			}
		} else if (!pathCondition.equals(other.pathCondition)) {
			return false;
		}
		return true;
	}

	/**
	 * Methode zum kopieren der Configdaten, Werte UND IDENTISCHER ID
	 * @return
	 */
	protected abstract XmlPathObject getCopy();
}
