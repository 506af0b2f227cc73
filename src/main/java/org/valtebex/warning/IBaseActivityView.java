/*
 * Lets a fragment set its host's toolbar title without knowing the activity class.
 */
package org.valtebex.warning;

/**
 * 依附fragment的activity要提供的功能
 */
public interface IBaseActivityView {

    void setToolbarTitle(CharSequence title);
}
