/* Stand-in for the base banking product's transaction workflow: its actions by name, and the application context. */
package com.melvitix.ibs.workflow;

import com.melvitix.pe.action.Action;
import com.melvitix.pe.action.Executable;

import com.melvitix.pe.core.Context;

import java.util.Map;

import org.springframework.context.support.ApplicationObjectSupport;

public abstract class AbstractTrsWorkflow extends ApplicationObjectSupport implements Executable {
	private Map actions;

	/** null when no action is configured under name. */
	protected Action getAction(String name, Context context) {
		return actions == null ? null : (Action) actions.get(name);
	}

	public void setActions(Map actions) {
		this.actions = actions;
	}
}
