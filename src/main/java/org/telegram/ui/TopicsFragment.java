/*
 * A fragment subclass whose only member is a public long field.
 */
package org.telegram.ui;

import org.telegram.ui.ActionBar.BaseFragment;

public class TopicsFragment extends BaseFragment {
    public long gatForwardSelectionRevision;
}
