/*
 * A label whose activation passes the chooser screen stored at construction to
 * StatusChooserScreen.showStatusFeature.
 */
package unnamed;

final class HostedCommand
  extends ActionLabel
{
  private StatusChooserScreen host;
 
  HostedCommand(StatusChooserScreen host, BackgroundScreen owner, String title)
  {
    super(owner, title);
    this.host = host;
  }

  protected final void onAction()
  {
    StatusChooserScreen.showStatusFeature(host);
  }
}
