/*
 * Contract the presenter drives: it reads the child id, name, birth text, photo paths and files,
 * and reports loaded data, progress and save results back.
 */
package org.valtebex.warning.ChildrenArchive;

import java.io.File;
import java.util.ArrayList;

import org.valtebex.Bean.Children;

public interface ChildrenDetialView {
    String getChldid();
    String getName();
    String getChildrenBrith();
    void doload(Children result);
    ArrayList<String> getPath();
    ArrayList<String> getDelPhotos();
     void ChangeSuccessed();
     void ChangeFailed(String msg);
     void StartProgress();
     void StopProgress();
     ArrayList<File> getPhotos();
}
