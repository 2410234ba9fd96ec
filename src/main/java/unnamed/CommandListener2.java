/*
 * Callback contract with one method that receives a MenuItem command.
 */
package unnamed;

public interface CommandListener2 {

	void onCommand(MenuItem command);
}
