/*
 * Callbacks that AddGuardianPresenter uses to read the child id and the typed phone from the
 * screen, and to report add, delete and move results.
 */
package org.valtebex.warning.ChildrenArchive;

import java.util.ArrayList;

import org.valtebex.Bean.Custody;

public interface AddGuardianView {
    public String getCid();
    public String getPhone();
    public void ShowSome(int id);
    public void AddSuccessed();
    public void AddFaided(String msg);
    public void ShowResponse(String data);
    public void DeleteSuccessed(String cuid);
    public void MoveSuccessed(ArrayList<Custody> custodyArrayList);
}
