/*
 * Wraps one file shown in the browser list and renames it between its plain and locked forms,
 * calling Coder to encode its name and content. lockFile builds a locked name made of the base
 * name, then '.', a condition code, "000", an encoded hash and Coder.lockExt. unlockFile and
 * getDecodedName parse that suffix back, check the hash and restore the name. After a short-time
 * unlock, storeInfo writes the password and name settings to a side file, and a later lockFile
 * reads them through loadInfo and deletes that file. Both renames go through moveToNewFile, which
 * leaves the target in newFile for callers.
 */
package com.brivavik.filelocker;

import android.content.Context;
import android.content.SharedPreferences;

import com.brivavik.MessageException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Comparator;
import java.util.Date;
import java.util.Random;

public class FileItem 
{
	/**
	 * Placeholder row with a null file; toString shows it as a search message and isPleaseWait is
	 * true for it.
	 */
	public static final FileItem pleaseWait = new FileItem(null);
	/**
	 * Sorts directories before files, then by name ignoring case, so a folder "zeta" comes before
	 * a file "Alpha".
	 */
	public static final Comparator<File> FileComparer = new Comparator<File>()
	{
		@Override
		public int compare(File object1, File object2) 
		{
			if (object1.isDirectory() && !object2.isDirectory())
				return -1;
			else if (!object1.isDirectory() && object2.isDirectory())
				return 1;
			return object1.getName().compareToIgnoreCase(object2.getName());
		}
	};	
	/**
	 * Lock settings: a null encodedName keeps the plain name, an empty one asks generateName for a
	 * date-based prefix, and any other value becomes the visible start of the locked name.
	 */
	public static class Info
	{
		public String encodedName;
		public String password;
		public boolean encodePartially;
	}
	private static Random rnd = new Random();

	private File file;
	private File newFile;
	private boolean checked;
	/**
	 * Shared coder with a fixed key, used in this class only to scramble and unscramble the info
	 * side file.
	 */
	private static Coder coder = new Coder("gh4768^*kfr");
	
	public FileItem(File file) 
	{
		this(file, false);
	}
	private FileItem(File file, boolean checked) 
	{
		this.file = file;
		this.checked = checked;
	}
	@Override
	public String toString()
	{
		String ret;
		if (file == null)
			ret = "searching...";
		else
		{
			ret = file.getName();
			if (isLocked())
			{
				// Finds the dot before the lock suffix; for name-encoded files (codes '0' and '1')
				// the display name is cut at the first dot instead, leaving only the visible
				// prefix.
				int i = ret.lastIndexOf('.', ret.length() - Coder.lockExt.length() - 1);
				if (i >= 0)
				{
					char c = ret.charAt(i + 1);
					if (c == '0' || c == '1')
						i = ret.indexOf('.');
					if (i >= 0)
						ret = ret.substring(0, i);
				}
			}
		}
		return ret;
	}	
	/**
	 * Builds a year-month-day prefix P from the current time and returns the first of "P.", "P
	 * #2.", "P #3." and so on that no sibling name starts with. It throws after 9999 tries.
	 */
	private static String generateName(File file)
	throws MessageException
	{
		Date d = new Date(System.currentTimeMillis());
		String prefix = "" + (d.getYear() % 100) + "-" + (d.getMonth() + 1) + "-" + d.getDate();
		String names[] = file.getParentFile().list();
		for (int i = 1; i < 10000; i++)
		{
			String test = i == 1 ?
					prefix + '.' :
					prefix + " #" + Integer.toString(i) + '.'; 
			boolean found = false;
			for (String s : names)
				if (s.startsWith(test))
				{
					found = true;
					break;
				}
			if (!found)
				return test;
		}
		throw new MessageException("Incorrect file name preparing.");
	}	
	/**
	 * Returns true when the settings came from an info side file left by a short-time unlock
	 * rather than from infoCfg; only then is that side file deleted after the rename.
	 */
	public boolean lockFile(Info infoCfg)
	throws MessageException
	{
		File file = this.file;
		Info info = loadInfo();
		if (info == null)
			info = infoCfg;
		Coder coder = new Coder(info.password);
		// '0'/'1': name encoded, '2'/'3': name kept; even codes mean partial encoding
		char condCode;
		if (info.encodedName != null)
		{
			// A random leading char is put in front of the name before encoding; unlockFile and
			// getDecodedName drop it with substring(1).
			coder.encodeName(Coder.Vchar(rnd.nextInt(Coder.NV)) + file.getName());
			String name = info.encodedName;
			if (name.length() == 0)
				name = generateName(this.file);
			file = new File(file.getParent(), name + coder.toString());
			condCode = info.encodePartially ? '0' : '1';
		}
		else
			condCode = info.encodePartially ? '2' : '3';
		// Builds the suffix '.', condition code, "000" in a fresh buffer, then appends an encoded
		// hash that unlockFile and getDecodedName later compare.
		coder.assign(new char[40], 0);
		coder.reset(0);
		coder.add('.');
		coder.add(condCode);
		coder.add('0');
		coder.add('0');
		coder.add('0');
		int v = coder.calcHash();
		coder.encodeV(v);
		newFile = new File(file.getAbsolutePath() + coder.toString() + Coder.lockExt);
		// The rename comes before content coding, so codeFile works on newFile.
		moveToNewFile();
		if (info != infoCfg)
			removeInfo();
		coder.codeFile(newFile, true, info.encodePartially);
		return info != infoCfg;
	}
	/**
	 * Reverses lockFile, reading the condition code just before the lock suffix and the hash that
	 * follows "000". It throws on a bad hash before anything is renamed. With forShortTime it
	 * saves the password and visible prefix beside the restored file so a later lockFile can reuse
	 * them.
	 */
	public void unlockFile(Coder coder, boolean forShortTime) 
	throws MessageException
	{
		String path = file.getParent();
		String name = file.getName();
		int i = name.lastIndexOf('.', name.length() - Coder.lockExt.length() - 1);
		if (i < 0)
			throw new MessageException("Invalid name of filelock file.");
		char condCode = name.charAt(i + 1);
		boolean encodePartially = condCode == '0' || condCode == '2';
		boolean nameEncoded = condCode == '0' || condCode == '1';
		// skip the '.', the condition code and "000"
		coder.assign(name.toCharArray(), i + 5);
		int v = coder.decodeV();
		String encodedName = null;
		if (nameEncoded)
		{
			int j = name.indexOf('.');
			if (j < 0)
				throw new MessageException("Invalid name of filelock file.");
			// Keeps the visible prefix together with its dot, the same form generateName returns.
			encodedName = name.substring(0, j + 1);
			name = name.substring(j + 1, i);
			coder.assign(name.toCharArray(), 0);
			coder.decodeName(name);
			// Drops the random leading char added by lockFile.
			name = coder.toString().substring(1) ;
		}
		else
			name = name.substring(0, i);
		if (v != coder.calcHash())
			throw new MessageException("Invalid name of filelock file.");
		newFile = new File(path, name);
		moveToNewFile();
		coder.codeFile(newFile, false, encodePartially);
		if (forShortTime)
			storeInfo(coder.pwd, encodedName, encodePartially);
	}
	// Renames the file to newFile, never over an existing file.
	private void moveToNewFile()
	throws MessageException
	{
		if (newFile.exists())
			throw new MessageException("File already exists " + newFile.getName());
		if (!file.renameTo(newFile))
			throw new MessageException("Invalid file access " + file.getName());
	}
	/**
	 * Same parsing as unlockFile without renaming; returns null when the name is not encoded, a
	 * dot is missing, or the hash check fails.
	 */
	public String getDecodedName(Coder coder) 
	throws MessageException
	{
		String ret = null;
		String name = file.getName();
		int i = name.lastIndexOf('.', name.length() - Coder.lockExt.length() - 1);
		if (i >= 0)
		{
			char condCode = name.charAt(i + 1);
			boolean nameEncoded = condCode == '0' || condCode == '1';
			coder.assign(name.toCharArray(), i + 5);
			int v = coder.decodeV();
			if (nameEncoded)
			{
				int j = name.indexOf('.');
				if (j >= 0)
				{
					name = name.substring(j + 1, i);
					coder.assign(name.toCharArray(), 0);
					coder.decodeName(name);
					ret = coder.toString().substring(1);
					if (v != coder.calcHash())
						ret = null;
				}
			}
		}
		return ret;
	}	
	public File getFile()
	{
		return file;
	}
	public File getNewFile()
	{
		return newFile;
	}
	public boolean isFile()
	{
		return this != pleaseWait && getFile() != null && !getFile().isDirectory();
	}
	public boolean isPleaseWait()
	{
		return file == null;
	}
	public boolean isChecked()
	{
		return checked;
	}
	public void setChecked(boolean val)
	{
		checked = val;
	}
	public boolean isLocked()
	{
		return file != null && Coder.isLocked(file);
	}
	/**
	 * Writes the side file next to newFile, so it must follow a rename. The text is the partial
	 * flag digit, "000", the prefix with its dot or a lone '.', then the password, all scrambled
	 * with the shared coder; partial mode, a kept name and password "ab" give "1000.ab" before
	 * scrambling.
	 */
	public void storeInfo(char[] pwd, String encodedName, boolean encodePartially)
	throws MessageException
	{ 	
		FileWriter writer = null;
		try
		{
			writer = new FileWriter(newFile.getAbsolutePath() + Coder.infoExt);
			String info = encodePartially ? "1" : "0";
			info += "000";
			if (encodedName != null)
				info += encodedName;
			else
				info += '.';
			info += new String(pwd);
			coder.reset(0);
			coder.encodeName(info);
			writer.write(coder.toString());
			writer.close();
		}
		catch (IOException e)
		{
			throw new MessageException(e);
		}
		finally
		{
			try
			{
				if (writer != null)
					writer.close();
			}
			catch (IOException e)
			{
			}
		}
	}
	public boolean isInfo() 
	{
		File file = new File(this.file.getAbsolutePath() + Coder.infoExt);
		return file.exists();
	}	
	/**
	 * Reads up to 1024 chars of the side file and splits the storeInfo layout: char 0 is the
	 * partial flag, chars from index 4 through the first dot are the prefix, and the rest is the
	 * password. Returns null when no side file exists.
	 */
	public Info loadInfo()
	throws MessageException
	{ 	
		Info info = null;
		File file = new File(this.file.getAbsolutePath() + Coder.infoExt);
		if (file.exists())
		{
			try
			{
				FileReader reader = new FileReader(file);
				char[] buf = new char[1024];
				int bufLen = reader.read(buf);
				reader.close();
				if (bufLen < 0)
					throw new MessageException("Empty info file " + file.getName());
				String text = new String(buf, 0, bufLen);
				coder.decodeName(text);
				text = coder.toString();
				info = new Info();
				info.encodePartially = text.charAt(0) == '1'; 
				int i = text.indexOf('.');
				// A first dot at index 4 is the lone '.' written for a kept name, as in "1000.ab",
				// which gives no prefix and password "ab".
				if (i > 4)
					info.encodedName = text.substring(4, i + 1);
				else
					info.encodedName = null;
				info.password = text.substring(i + 1);
			} 
			catch (FileNotFoundException e1)
			{
				// no info file
			} 
			catch (IOException e)
			{
				throw new MessageException(e);
			}
		}
		return info;
	}	
	public void removeInfo()
	{
		File file = new File(this.file.getAbsolutePath() + Coder.infoExt);
		if (file.exists())
			file.delete();
	}
	/**
	 * Negative counts are stored as zero.
	 */
	static public void setUnlockedFiles(Context context, int v)
	{
		if (v < 0)
			v = 0;
		SharedPreferences prefs = DirectoryBrowser.getPrefs(context, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt("unlockedFiles", v);
		edit.commit();
	}			
	static public int getUnlockedFiles(Context context)
	{
		SharedPreferences prefs = DirectoryBrowser.getPrefs(context, Context.MODE_PRIVATE);
		return prefs.getInt("unlockedFiles", 0);
	}

}
