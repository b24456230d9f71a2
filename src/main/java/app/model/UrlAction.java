package app.model;

/**
 * Opens url in a viewer activity.
 */
public class UrlAction
    extends Action
{
    public String url;

    public
    UrlAction(String url)
    {
        super(Type.url);

        this.url = url;
    }
}
