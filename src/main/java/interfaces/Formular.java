/*
 * Contract for a form entry giving its name, value and two send-related flags.
 */
package interfaces;

public interface Formular {
	
	public String getName();
	public String getValue();
	public boolean sendItem();
	boolean isAutoSubmit2();
}
