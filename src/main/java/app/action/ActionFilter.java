/*
 * Contract for deciding whether a given action is accepted.
 */
package app.action;

import app.model.Action;

public interface ActionFilter
{
    public boolean accepts(Action action);
}
