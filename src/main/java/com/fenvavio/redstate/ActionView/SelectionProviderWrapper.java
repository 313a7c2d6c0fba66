/*
 * Acts as one selection provider for a view that holds several viewers. setSelectionProvider moves
 * two forwarding listeners from the previous viewer to the new one: one for plain selection
 * changes and one for post selection changes. Each forwarded change is sent again to this
 * wrapper's own listeners, with this wrapper as the event source, so they never see which viewer
 * it came from. Switching viewers also sends the new viewer's selection to both lists at once.
 */
package com.fenvavio.redstate.ActionView;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.viewers.IPostSelectionProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;

/**
 * A site selection provider that forwards the selection of whichever viewer it was last given, so that a view with
 * several viewers reports the selection of the one that last had focus.
 */
public class SelectionProviderWrapper implements IPostSelectionProvider {

	/**
	 * Listeners registered on the wrapper itself; they outlive any viewer switch.
	 */
	private final ListenerList<ISelectionChangedListener> listeners = new ListenerList<>();
	private final ListenerList<ISelectionChangedListener> postListeners = new ListenerList<>();
	private ISelectionProvider provider;

	/**
	 * The forwarders are kept in fields so the very instances added to one viewer can later be
	 * removed from it; a new lambda would not match on removal.
	 */
	private final ISelectionChangedListener forward = event -> fire(listeners, event.getSelection());
	private final ISelectionChangedListener postForward = event -> fire(postListeners, event.getSelection());

	public SelectionProviderWrapper() {
	}

	/**
	 * Makes the given viewer the source of the selection, and tells the listeners of its selection.
	 */
	public void setSelectionProvider(ISelectionProvider newProvider) {
		// Covers null to null as well: nothing is rewired and no event is sent.
		if (newProvider == provider)
			return;
		if (provider != null) {
			provider.removeSelectionChangedListener(forward);
			if (provider instanceof IPostSelectionProvider)
				((IPostSelectionProvider) provider).removePostSelectionChangedListener(postForward);
		}
		provider = newProvider;
		if (provider != null) {
			provider.addSelectionChangedListener(forward);
			// Post listeners hear forwarded changes only from viewers that offer post selection;
			// with other viewers they hear only the switch itself.
			if (provider instanceof IPostSelectionProvider)
				((IPostSelectionProvider) provider).addPostSelectionChangedListener(postForward);
		}
		// Both lists are told even if the new selection equals the old one, because the source
		// viewer changed; with no viewer they receive the empty selection.
		ISelection selection = getSelection();
		fire(listeners, selection);
		fire(postListeners, selection);
	}

	/**
	 * A new event whose source is the wrapper is built once and shared by every listener in the
	 * list.
	 */
	private void fire(ListenerList<ISelectionChangedListener> list, ISelection selection) {
		SelectionChangedEvent event = new SelectionChangedEvent(this, selection);
		for (ISelectionChangedListener listener : list)
			listener.selectionChanged(event);
	}

	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		listeners.add(listener);
	}

	public void removeSelectionChangedListener(ISelectionChangedListener listener) {
		listeners.remove(listener);
	}

	public void addPostSelectionChangedListener(ISelectionChangedListener listener) {
		postListeners.add(listener);
	}

	public void removePostSelectionChangedListener(ISelectionChangedListener listener) {
		postListeners.remove(listener);
	}

	/**
	 * @return the selection of the current viewer, always a StructuredSelection
	 */
	public ISelection getSelection() {
		// No viewer, or a selection that is not a StructuredSelection, gives
		// StructuredSelection.EMPTY, so callers never get null.
		ISelection selection = provider == null ? null : provider.getSelection();
		return selection instanceof StructuredSelection ? selection : StructuredSelection.EMPTY;
	}

	public void setSelection(ISelection selection) {
		if (provider != null)
			provider.setSelection(selection);
	}
}
