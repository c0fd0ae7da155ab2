/*
 * Restores data from a packaged raw file. The raw file is DES-decrypted into a temporary zip in a
 * per-file export folder, and that zip is unzipped in place. The database is then optionally
 * cleaned, and each .adb table file is loaded with the configured bulk-copy command using its
 * matching .fmt file. mergeCmdLine fills the Properties from the command line before doDeal reads
 * them and stores the option flags in fields that later steps use.
 */
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

public class ImportInfo extends BaseOperation {
	private boolean onlyUnzip = false;
	private boolean noEncrypt = false;
	private boolean noClean = false;
	private boolean keepTmpFile = false;
	private boolean ignoreFailed = false;
	private String licensePath;

	public static void main(String[] args) throws IOException,
			InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
		new ImportInfo().deal(args);
	}

	@Override
	protected boolean isDebug() {
		return true;
	}

	/**
	 * Requires exactly one positional argument, the raw file path that mergeCmdLine later stores
	 * under the rawfile key.
	 */
	protected boolean checkArg(CommandLine cmdline) {
		if (cmdline.getArgList().size() != 1)
			return false;
		return super.checkArg(cmdline);
	}

	protected int doDeal(Properties prop) throws IOException,
			InvalidKeyException, NoSuchAlgorithmException,
			NoSuchPaddingException {
		String bcpServerAlies = prop.getProperty("server");
		String dbname = prop.getProperty("dbname");
		String username = prop.getProperty("username", null);
		String password = prop.getProperty("password", null);
		String commandPath = prop.getProperty("commandPath");
		String bcpExportPath = prop.getProperty("exportPath");
		String cmdParams = prop.getProperty("cmdParams");
		String rawfile = prop.getProperty("rawfile");
		// Each flag is true when its key is present at all, whatever its value, so mergeCmdLine
		// only needs to put the key.
		onlyUnzip = prop.containsKey("onlyUnzip");
		noEncrypt = prop.containsKey("noEncrypt");
		noClean = prop.containsKey("noClean");
		keepTmpFile = prop.containsKey("keepfile");
		ignoreFailed = prop.containsKey("ignoreFailed");
		licensePath = prop.getProperty("licensePath");

		String folderName = new File(rawfile).getName();

		// The export folder is named after the raw file without its extension, e.g. rawfile
		// C:/in/backup.dat and exportPath D:/exp give D:/exp/backup; a file name with no dot makes
		// lastIndexOf return -1 and substring throw.
		bcpExportPath = new File(bcpExportPath,
				(folderName.substring(0, folderName.lastIndexOf('.')))).getPath();

		System.out.println("IMPORT EXECUTION STARTED:");
		new File(bcpExportPath).mkdirs();
		// Decryption writes the temporary zip that unzipFile opens next, so with noEncrypt set
		// that file must already exist in the export folder.
		if (!noEncrypt)
			decryptRawFile(rawfile, bcpExportPath);

		System.out.println("Unziping Files...");
		unzipFile(bcpExportPath);
		if (!keepTmpFile)
			new File(bcpExportPath, DBGFILE).delete();
		if (onlyUnzip) {
			System.out.println("Successful");
			return 0;
		}
		if (!noClean)
			cleanDB(bcpServerAlies, username, password);

		File sourceFolder = new File(bcpExportPath);
		File[] files = sourceFolder.listFiles();

		for (int i = 0; i < files.length; i++) {
			File file = files[i];

			// The last four characters are stripped to get the table name, e.g. Orders.adb gives
			// Orders, whose format file is Orders.fmt in the same folder.
			if (file.getName().endsWith("adb")) {
				String tableName = file.getName().substring(0,
						file.getName().length() - 4);
				File fmtfile = new File(file.getParentFile(), tableName + ".fmt");

				System.out.println("Importing " + tableName + "...");
				List<String> cmd = getBcpInCmmd(bcpServerAlies, dbname,
						username, password, commandPath, cmdParams, tableName,
						file, fmtfile);
				
				// When runCmd throws a RuntimeException and ignoreFailed is set, the table is
				// skipped and its files are kept. Otherwise the code waits one second and runs the
				// command once more, and a second failure propagates and ends the import.
				try{
					runCmd(cmd);
				}catch(RuntimeException e){
					System.err.println(e.getMessage());
					if (ignoreFailed)
						continue;
					System.err.println("Try again...");
					try{
						Thread.sleep(1000);
					}catch(InterruptedException e2){
						
					}
					runCmd(cmd);
				}
				
				if (!keepTmpFile){
					file.delete();
					fmtfile.delete();
				}
			}
		}
		System.out.println();
		//replace license
		if (new File(bcpExportPath, "licenses/ca.olf").exists()){
			System.out.println("Replacing license file");
			
			OutputStream os = new FileOutputStream(new File(licensePath, "ca.olf"));

			InputStream is = new BufferedInputStream(new FileInputStream(
					new File(bcpExportPath, "licenses/ca.olf")));

			int readLen = 0;
			byte[] buf = new byte[8196];
			while ((readLen = is.read(buf)) != -1) {
				os.write(buf, 0, readLen);
			}
			is.close();
			os.close();
			
			System.out.println();
		}
		
		System.out.println("Import data successfully.");

		return 0;
	}
	
	/**
	 * Runs BIN/DBConfig.exe under the console folder with -co, the bundled JVM server folder and
	 * the server name, with BIN as the working directory. Username and password are added only
	 * when a username is given.
	 */
	private void cleanDB(String bcpServerAlies, String username, String password) throws IOException {
		System.out.println("Clean database");
		
		List<String> cmd = new ArrayList<>();
		
		String basedir = ConsoleUtil.getInstance().getConsolePath();

		cmd.add(new File(basedir, "BIN/DBConfig.exe").getAbsolutePath());
		cmd.add("-co");
		cmd.add(new File(basedir, "TOMCAT/JRE/bin/server").getAbsolutePath());
		cmd.add(bcpServerAlies);
		if(username != null){
			cmd.add(username);
			cmd.add(password);
		}
		
		runCmd(cmd, new File(basedir, "BIN"));
	}
	
	/**
	 * Builds an argument list such as commandPath mydb.dbo.Orders in /path/Orders.adb -T -f
	 * /path/Orders.fmt -S server, followed by cmdParams split on whitespace. An empty or null
	 * username selects -T instead of -U and -P, and cmdParams must not be null.
	 */
	private List<String> getBcpInCmmd(String bcpServerAlies, String dbname, String username, String password,
			String commandPath, String cmdParams, String tableName, File dbfile, File fmtfile) {
		List<String> cmd = new ArrayList<String>();
		cmd.add(commandPath);
		cmd.add(dbname + ".dbo." + tableName);
		cmd.add("in");
		cmd.add(dbfile.getAbsolutePath());
		if (username != null && !username.isEmpty()) {
			cmd.add("-U");
			cmd.add(username);
			cmd.add("-P");
			cmd.add(password);
		} else {
			cmd.add("-T");
		}
		cmd.add("-f");
		cmd.add(fmtfile.getAbsolutePath());
		cmd.add("-S");
		cmd.add(bcpServerAlies);

		cmd.addAll(Arrays.asList(cmdParams.split("\\s+")));
		return cmd;
	}

	private void decryptRawFile(String rawfile, String bcpExportPath)
			throws IOException, InvalidKeyException,
			NoSuchAlgorithmException, NoSuchPaddingException {
		System.out.println("extracting raw Files to " + bcpExportPath);
		
		// Every byte of the raw file passes through the decrypting cipher into the temporary zip;
		// try-with-resources closes the cipher stream, which finishes the final block.
		try (CipherOutputStream os = new CipherOutputStream(new FileOutputStream(
				bcpExportPath + "/" + DBGFILE), getCipher());
				BufferedInputStream is = new BufferedInputStream(new FileInputStream(
				new File(rawfile)))) {
			int readLen = 0;
			byte[] buf = new byte[8196];
			while ((readLen = is.read(buf)) != -1) {
				os.write(buf, 0, readLen);
			}
		}
	}

	@Override
	protected Options getOption() {
		Options options = super.getImportOption();
		options.addOption("u", false, "Only unzip file");
		options.addOption("noClean", false, "Do not clean DB");
		options.addOption("keepFile", false, "Keep temp file");
		options.addOption("ignoreFailed", false, "Ignore failed import table");
		return options;
	}

	/**
	 * Maps command-line switches to the property keys doDeal tests, e.g. -keepFile becomes
	 * keepfile and -u becomes onlyUnzip, and stores the single positional argument as rawfile.
	 */
	protected void mergeCmdLine(CommandLine cmdline, Properties prop) {
		super.mergeCmdLine(cmdline, prop);
		if (cmdline.hasOption("u"))
			prop.put("onlyUnzip", true);
		if (cmdline.hasOption("noClean"))
			prop.put("noClean", true);
		if (cmdline.hasOption("keepFile"))
			prop.put("keepfile", true);
		if (cmdline.hasOption("ignoreFailed"))
			prop.put("ignoreFailed", true);

		prop.put("rawfile", cmdline.getArgList().get(0));
	}

	/**
	 * Extracts every entry of the temporary zip under targetPath, creating directory entries and
	 * any missing parent folders because a file entry may come before its folder. One buffer is
	 * reused for all entries.
	 */
	public void unzipFile(String targetPath) throws IOException,
			NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException {
		try (ZipFile zfile = new ZipFile(new File(targetPath, DBGFILE))) {

			Enumeration zList = zfile.entries();
			ZipEntry ze = null;
			byte[] buf = new byte[8196];

			while (zList.hasMoreElements()) {
				ze = (ZipEntry) zList.nextElement();
				File entryFile = resolveEntry(new File(targetPath), ze.getName());
				if (ze.isDirectory()) {
					entryFile.mkdir();
					continue;
				}
				if (!entryFile.getParentFile().exists()){
					entryFile.getParentFile().mkdirs();
				}
				try (OutputStream os = new FileOutputStream(entryFile);
						InputStream is = new BufferedInputStream(zfile.getInputStream(ze))) {
					int readLen = 0;
					while ((readLen = is.read(buf)) != -1) {
						os.write(buf, 0, readLen);
					}
				}
			}
		}
	}

	/**
	 * Rejects entry names whose canonical path leaves base, e.g. with base /out/backup the name
	 * ../x resolves to /out/x and throws. The trailing separator keeps /out/backup2 from passing
	 * as a child of /out/backup.
	 */
	private static File resolveEntry(File base, String name) throws IOException {
		File entryFile = new File(base, name);
		String basePath = base.getCanonicalPath();
		String entryPath = entryFile.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (!entryPath.equals(basePath) && !entryPath.startsWith(prefix)) {
			throw new IOException("Zip entry is outside the target folder: " + name);
		}
		return entryFile;
	}

	/**
	 * Builds a new DES decrypt cipher with the key from KeyUtil on each call.
	 */
	protected Cipher getCipher() throws InvalidKeyException,
			NoSuchAlgorithmException, NoSuchPaddingException {
		Cipher cipherDecrypt = Cipher.getInstance("DES");
		cipherDecrypt.init(Cipher.DECRYPT_MODE, KeyUtil.getKey());
		return cipherDecrypt;
	}

	@Override
	protected String getCmdSynx() {
		return "arcserveConsoleSupportInternal.bat [OPTIONS] rawfile";
	}

}
