/*
 * Accepts only actions whose type is noop, taking no other step.
 */
package app.action;

import app.model.Action;

public class NoopFilter
    implements ActionFilter
{
    @Override
    public boolean
    accepts(Action action)
    {
        if(action.type != Action.Type.noop)
            return(false);

        return(true);
    }
}
