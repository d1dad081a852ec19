/*
 * Mutable record of one voice-list entry: display name, type tag, and selection flag.
 */
package app.speech;

/**
 * 音色模型
 */
public class Speaker {

	public String name;
	public String type;

	public Boolean selected;
	
	public Speaker(String pName, String pType, Boolean pSelected){
		name = pName;
		type = pType;
		selected = pSelected;
	}

}
