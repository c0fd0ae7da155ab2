/*
 * Copies one local file into a target folder. The copy goes through the local file system when the
 * user name or password is missing, and over SMB with NTLM credentials through jcifs otherwise.
 * The constructor turns the share path into the matching form, and copyFiles reports success as a
 * boolean instead of throwing.
 */
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileOutputStream;

public class NetworkShareFileCopy {
	String userName = null;
	String userPassWord = null;
	String networkFolder = null;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserPassWord() {
		return userPassWord;
	}

	public void setUserPassWord(String userPassWord) {
		this.userPassWord = userPassWord;
	}

	public String getNetworkFolder() {
		return networkFolder;
	}

	public void setNetworkFolder(String networkFolder) {
		this.networkFolder = networkFolder;
	}

	NetworkShareFileCopy(String Share, String userName, String userPwd) {
		setUserName(userName);
		setUserPassWord(userPwd);

		if ((getUserName() == null || getUserPassWord() == null)
				|| (getUserName().length() == 0 || getUserPassWord().length() == 0)) {
			setNetworkFolder(Share);
		} else {
			setNetworkFolder("smb:" + Share);
			setNetworkFolder(getNetworkFolder().replaceAll("\\\\", "/"));
		}
	}

	public boolean copyFiles(File sourceFile) {
		boolean successful = false;
		try {
			if ((getUserName() == null || getUserPassWord() == null)
					|| (getUserName().length() == 0 || getUserPassWord()
							.length() == 0)) {
				String path = new File(getNetworkFolder(), sourceFile.getName()).getPath();
				new File(getNetworkFolder()).mkdirs();
				Path TO = Paths.get(path);
				Path FROM = Paths.get(sourceFile.getAbsolutePath());
				Files.copy(FROM, TO,StandardCopyOption.REPLACE_EXISTING);
				// A file with the same name in the working directory is marked for deletion at JVM
				// exit, except when the target folder string equals that directory, where the copy
				// itself would be deleted.
				if (!getNetworkFolder().contentEquals(System.getProperty("user.dir")))
				{
					File source = new File(System.getProperty("user.dir"), sourceFile.getName());
					source.deleteOnExit();
				}
			}else{
			NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication("",
					getUserName(), getUserPassWord());
			String path = getNetworkFolder() + "/" + sourceFile.getName();
			SmbFile sFile = new SmbFile(path, auth);
			try (FileInputStream fileStream = new FileInputStream(
					sourceFile.getAbsoluteFile());
					SmbFileOutputStream sfos = new SmbFileOutputStream(sFile)) {
				byte[] b = new byte[8192];
				int n;
				// Copying stops at the first read that returns zero or -1.
				while ((n = fileStream.read(b)) > 0) {
					sfos.write(b, 0, n);
				}
			}
			File source = new File(System.getProperty("user.dir"), sourceFile.getName());
			source.deleteOnExit();
			}
			successful = true;

		} catch (Exception e) {
			successful = false;
			e.printStackTrace();
		}

		return successful;
	}
}
