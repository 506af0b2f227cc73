/*
 * Callbacks the list presenter drives: the full list after each change, error messages, delete
 * results, progress start and stop, and one child's details.
 */
package org.valtebex.warning.ChildrenArchive;

import java.util.ArrayList;

import org.valtebex.Bean.ChildrenArchive;

public interface ChildrenArchivesListView {
    void loadArchivesList(ArrayList<ChildrenArchive> list);

    void loadArchivesListFaild();

    void showErrorMessage(String message);

    void DeleteSuccessed();

    void DeleteFailed(String s);

    void StartProgress();

    void StopProgress();

    void showChildArchiveDetail(String chldid, String isw, String agree, int postion);

}
