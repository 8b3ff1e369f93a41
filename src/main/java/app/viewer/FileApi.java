/*
 * Asynchronous file operations that report through Callback, plus a synchronous existence check;
 * move and copy take separate file and folder id lists between a source and a target.
 */
package app.viewer;

import app.callback.Callback;

import java.util.List;

public interface FileApi
{
  void download(String fileId, int type, Callback<Void> callback);

  void moveFiles(String sourceId, String targetId, int type, List<String> fileIds, List<String> folderIds, Callback<Void> callback);

  void copyFiles(String sourceId, String targetId, int type, List<String> fileIds, List<String> folderIds, Callback<Void> callback);

  void fetchUrl(String fileId, String name, Callback<String> callback);

  boolean exists(String fileId);
}
