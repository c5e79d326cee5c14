/*
 * Note whose "type" property is always "Grundentscheidung Pflege".
 */
package ima.controller;

public class PZV_note extends Note {

	@Override
	public Object get(String propname) {
		switch (propname) {
		case "type": return "Grundentscheidung Pflege";
 		default: return super.get(propname);
		}
	}
}
