/**
 * Holds the two screens, which init builds from the host's context, so host must be set first; it
 * forwards navigation by id to the host.
 */
public final class ScreenManager {
	public ScreenHost host;
	private GameContext app;
	private BaseScreen[] screens;
	
	public ScreenManager()
	{
		screens = new BaseScreen[2];
	}
	
	public final void init() {
		app = host.controller.midlet.context;
		screens[0] = new GameScreen(app);
		screens[1] = new MainScreen(app);
	}
	
	public final BaseScreen getScreen(int id)
	{
		return screens[id];
	}
	
	public final void navigate(int id)
	{
		host.show(id);
	}
}
