package org.valtebex.warning.ChildrenArchive;

import java.io.File;
import java.util.ArrayList;

/**
 * Screen contract: the presenter reads form values and reports progress, errors and results here.
 */
public interface AddChildrenArchivesView {
    String getChilrenName();

    String getChildrenSex();

    String getChildrenBrith();

    String getChildrenPlace();

    String getContactName();

    String getContactPhone();

    ArrayList<File> getPhotos();

    void ShowErrorMessage(int messageResId);

    void StopProgress();

    void StartProgress();

    void AddChildrenArchiveSuccessed();

    void AddChildrenArchiveFailed(String message);
}
