package com.melvenia.ftpclientlibrary;

public final class TransferParams {

  public Site site;
  public DirectoryItem sourceItem;
  public String sourcePath;
  public String targetPath;
  public QueueManager.Type type;
  public FileExistsAction fileExistsAction;

}
