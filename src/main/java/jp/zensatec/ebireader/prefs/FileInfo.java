/*
 * Derives a set of path strings for one file from its absolute path, a root folder and a storage
 * name, all computed once in init.
 */
package jp.zensatec.ebireader.prefs;

import java.io.File;

/**
 * ファイル情報
 *
 */
public class FileInfo {

	/** ファイル名 */
	public String fileName;
	/** 起点となるフォルダーの絶対パス */
	public String rootPath;
	/** ファイルの絶対パス */
	public String absolutePath;
	/** 親フォルダーの絶対パス */
	public String parentPath;
	/** 起点からの相対パス */
	public String relativePath;
	/** ストレージ名を含めた相対パス */
	public String fullPath;
	/** ストレージ名を含めた親フォルダーの相対パス */
	public String relativeParentPath;

	public boolean isFlagged;

	/**
	 * コンストラクタ
	 * 
	 * @param storageName
	 * 
	 */
	public FileInfo(String storageName, File file, boolean isFlagged) {
		super();
		// fileの親フォルダーが起点
		init(storageName, file.getParent(), file, isFlagged);
	}

	public FileInfo(String storageName, String rootPath, File file, boolean isFlagged) {
		super();
		init(storageName, rootPath, file, isFlagged);
	}
	
	public String getBaseName(){
		String fn = fileName;
		// Cuts at the first dot, e.g. "book.tar.gz" gives "book"; a name with no dot or starting
		// with a dot is returned whole.
		int pos = fn.indexOf(".");
		return pos > 0 ? fn.substring(0, pos) : fn;
	}

	public void init(String storageName, String rootPath, File file, boolean isFlagged) {
		this.isFlagged = isFlagged;
		this.fileName = file.getName();
		this.rootPath = rootPath;
		this.absolutePath = file.getAbsolutePath();
		// Drops the name and the separator before it, e.g. "/sd/books/a/b.epub" gives
		// "/sd/books/a".
		this.parentPath = this.absolutePath.substring(0, this.absolutePath.length() - this.fileName.length() - 1);
		// rootPath must be a prefix of the absolute path followed by one separator, e.g. root
		// "/sd/books" gives "a/b.epub".
		this.relativePath = this.absolutePath.substring(this.rootPath.length() + 1);
		this.fullPath = storageName + File.separator + relativePath;
		// Keeps the trailing separator: storage "SD" with relative "a/b.epub" gives fullPath
		// "SD/a/b.epub" and relativeParentPath "SD/a/".
		this.relativeParentPath = this.fullPath.substring(0, this.fullPath.length() - this.fileName.length());
	}

}
