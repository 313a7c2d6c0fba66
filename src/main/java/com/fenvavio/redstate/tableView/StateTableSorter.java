package com.fenvavio.redstate.tableView;

import com.fenvavio.redstate.statemachine.Transition;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;

/**
 * Orders transition rows by current state name, next state name, or sort index, according to the
 * criteria given at construction.
 */
public class StateTableSorter extends ViewerSorter {

	/**
	 * Define the types of sort the state table can perform.
	 */
	public static final int CURRENT_STATE = 1;
	public static final int NEXT_STATE = 2;
	/**
	 * These codes are separate from the codes passed to StateMachineManager.setCompareBy, where
	 * current state is 0.
	 */
	public final static int SORT_HACK = 4;

	/**
	 * Class fields
	 */
	private int criteria;

	/**
	 * Constructor for the state table sorter.
	 */
	public StateTableSorter(int criteria) {
		super();
		this.criteria = criteria;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.viewers.ViewerSorter#compare(org.eclipse.jface.viewers.Viewer,
	 *      java.lang.Object, java.lang.Object)
	 */
	public int compare(Viewer viewer, Object e1, Object e2) {
		Transition p1 = (Transition) e1;
		Transition p2 = (Transition) e2;
		int rc = 0;
		// An unknown criteria makes every pair equal, so rows keep the order the content provider
		// returned.
		switch (criteria) {
		case CURRENT_STATE:
			rc = compareCurrentState(p1, p2);
			break;
		case NEXT_STATE:
			rc = compareNextState(p1, p2);
			break;
		case SORT_HACK:
			rc = compareSortOrderHack(p1, p2);
			break;
		default:
			rc = 0;
		}
		return rc;
	}

	/**
	 * Compare the current state names of two items, ignoring case.
	 * 
	 * @param p1
	 * @param p2
	 * @return
	 */
	protected int compareCurrentState(Transition p1, Transition p2) {
		// A row with no source, like the blank entry row, sorts after every row with one.
		if (p1.getSource() != null && p2.getSource() != null) {
			// Case is ignored, so "Idle" and "idle" compare equal.
			return p1.getSource().getName().compareToIgnoreCase(p2.getSource().getName());
		} else {
			return (p1.getSource() == null ? 1 : 0) - (p2.getSource() == null ? 1 : 0);
		}
	}

	/**
	 * Compare the next state names of two items, ignoring case.
	 * 
	 * @param p1
	 * @param p2
	 * @return
	 */
	protected int compareNextState(Transition p1, Transition p2) {
		// A row with no target sorts after every row with one.
		if (p1.getTarget() != null && p2.getTarget() != null) {
			return p1.getTarget().getName().compareToIgnoreCase(p2.getTarget().getName());
		} else {
			return (p1.getTarget() == null ? 1 : 0) - (p2.getTarget() == null ? 1 : 0);
		}
	}


	/**
	 * Very messy method to carry out sorting using a sort index number instead
	 * of ordering on the state table contents..
	 * 
	 * @param p1
	 * @param p2
	 * @return
	 */
	protected int compareSortOrderHack(Transition p1, Transition p2) {
		int i1 = p1.getSortIndex();
		int i2 = p2.getSortIndex();
		// A sort index of -1 places the row last. For example, indices 3, -1, 1 sort as 1, 3, -1.
		if (i1 == -1) {
			if (i2 == -1) {
				return 0;
			} else {
				return 1;
			}
		}
		if (i2 == -1) {
			return -1;
		}
		if (i1 == i2) {
			return 0;
		}
		// Comparing rather than subtracting keeps extreme index values from overflowing.
		return i1 < i2 ? -1 : 1;
	}

	/**
	 * @return The current criteria for sorting state table transitions
	 */
	public int getCriteria() {
		return criteria;
	}

}
