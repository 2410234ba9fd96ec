package unnamed;

public abstract interface CommandListener2 {

	void onCommand(MenuItem command);
}
