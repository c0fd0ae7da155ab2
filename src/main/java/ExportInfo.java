import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;

/**
 * 
 * 1. Export data from database.
 * 2. Compress files like logs.
 * 
 * 
 */
public class ExportInfo extends BaseOperation {

	private String tomcatLog;
	private String arcserveLog;
	private String wso2Log;
	private String configurationDir;
	private String licensePath;
	private String mmPath;

	private boolean keepTmpFile = false;

	private boolean noEncrypt = false;

	/**
	 * Passed to both the data and the format bcp commands so the two agree on the file format.
	 */
	protected String BaseColFormat = "-n";

	private ConfigFilesUpdater updater;
	
	private String arcserveReg = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Arcserve";
	
	private static String consoleZipFileTimeStampPrefix = "_console-";
	private static String consoleZipFileExtension = ".arcZIP";
	private static String consoleZipFileSuffix = "_console.arcZIP";
	
	/**
	 * main entry of the program
	 * 
	 * @param args
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws IOException
	 */
	public static void main(String[] args) throws IOException,
			InvalidKeyException, NoSuchAlgorithmException,
			NoSuchPaddingException {
		int iResult = new ExportInfo().deal(args);
		System.exit(iResult);
	}

	@Override
	protected boolean isDebug() {
		// Always true, so the debug options in getOption are always registered and the println in
		// doDeal never runs.
		return true;
	}

	/**
	 * get host name
	 * @return host name
	 * @throws UnknownHostException
	 */
	public String getHostName() throws UnknownHostException {
		InetAddress iAddress = InetAddress.getLocalHost();
		String hostName = iAddress.getHostName();
		LOGGER.log(Level.INFO, "HostName:" + hostName);
		return hostName;
	}

	/**
	 * get parent directory of a directory
	 * @param fileOrDirPath
	 * @return parent dir of param dir
	 */
	public static String getParentDirPath(String fileOrDirPath) {
		// With "/" as separator, "/opt/app/logs/" and "/opt/app/logs" both give "/opt/app": the
		// search starts before a trailing separator. A path with no separator makes lastIndexOf
		// return -1 and substring throw.
		boolean endsWithSlash = fileOrDirPath.endsWith(File.separator);
		return fileOrDirPath.substring(0, fileOrDirPath.lastIndexOf(
				File.separatorChar, endsWithSlash ? fileOrDirPath.length() - 2
						: fileOrDirPath.length() - 1));
	}

	/**
	 * copy user selected diag pack to the target UNC share
	 * @param userName
	 * @param userPwd
	 * @param remoteShare
	 * @param file
	 * @return true, success; otherwise false
	 */
	protected boolean copyFile(String userName, String userPwd,
			String remoteShare, File file) {
		NetworkShareFileCopy fileCopy = new NetworkShareFileCopy(remoteShare,
				userName, userPwd);
		return fileCopy.copyFiles(file);
	}

	protected boolean ProcessDiagConfigXML(String xmlPath, Properties prop) {
		return ConfigFilesUpdater.processConfigXMLFile(xmlPath, prop);
	}

	/**
	 * export data from database
	 */
	@Override
	protected int doDeal(Properties prop) {
		String bcpServerAlies = prop.getProperty("server");
		String dbname = prop.getProperty("dbname");
		String username = prop.getProperty("username", null);
		String password = prop.getProperty("password", null);
		String commandPath = prop.getProperty("commandPath");
		String cmdParams = prop.getProperty("cmdParams");
		mmPath = prop.getProperty("mmPath");
		// File(String, String) accepts a null mmPath and then resolves the child relative to the
		// working directory.
		tomcatLog = new File(mmPath, "TOMCAT/logs").getAbsolutePath();
		arcserveLog = new File(mmPath, "logs").getAbsolutePath();
		wso2Log = new File(mmPath, "IdentityServer/repository/logs").getAbsolutePath();
		configurationDir = new File(mmPath, "Configuration").getAbsolutePath();
		licensePath = prop.getProperty("licensePath");
		// Only the presence of these keys matters; mergeCmdLine stores keepfile as Boolean true.
		keepTmpFile = prop.containsKey("keepfile");
		noEncrypt = prop.containsKey("noEncrypt");
		String skipColDefaultValue = prop.getProperty("skipColDefaultValue");
		String[] tableNames = null;
		HashMap<String,List<String>> tableWithSkipCols = null;
		int iResult = 1;
		// config.properties is read from the console path; when it cannot be read the properties
		// are empty and isAERPService is false.
		Properties configProp = loadConfigProperties();
		boolean isAERPService = configProp.containsKey("isAERPService");
		LOGGER.log(Level.INFO, "isAERPService"+isAERPService);
		try {
			tableWithSkipCols = loadTablesWithSkipCols(isAERPService);
			// mergeCmdLine stores the -table values as a String[], which getProperty would not
			// return, so get and a cast are used. Without -table the bundled tables.properties
			// list is used.
			tableNames = prop.containsKey("tableNames") ? (String[]) prop.get("tableNames") : loadTables();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		boolean bResult = false;
		String xmlPath = null;
		if (prop.getProperty("xmlPath") != null) {
			xmlPath = new File(prop.getProperty("xmlPath")).getAbsolutePath();
		}
		
		LOGGER.log(Level.INFO, "XML File path is " + xmlPath);
		if (xmlPath != null) {
			if (!ProcessDiagConfigXML(xmlPath, prop)) {
				LOGGER.log(Level.INFO, "Failed to get xml path details.");
			}
		}

		if (xmlPath == null) {
			prop.put("advancedLogCollection", "1");
		}

		String dbgExportPath = prop.getProperty("exportPath");
		// A \\host\share path is not absolute off Windows, so only a folder is resolved
		if (!dbgExportPath.startsWith("\\\\")) {
			dbgExportPath = new File(dbgExportPath).getAbsolutePath();
		}
		String userName = prop.getProperty("usrName");
		String userPwd = prop.getProperty("usrPass");

		try {
			LOGGER.log(Level.INFO, "EXPORT EXECUTION STARTED:");
			File targetFile = null;
			if(isAERPService) {
				// AERP runs use the fixed name <host>_console.arcZIP, so each run replaces the
				// last; other runs get <host>_console-<yyyy.MM.dd.HH.mm.ss>.arcZIP.
				targetFile = new File(getHostName() + consoleZipFileSuffix);
			} else {
				String timeStamp = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss")
				.format(new Date());
				targetFile = new File(getHostName() + consoleZipFileTimeStampPrefix + timeStamp + consoleZipFileExtension);
			}
			// RAWFILE is relative, so the encrypted file lands in the working directory, the same
			// folder as the zip in targetFolder.
			RAWFILE=targetFile.getName();
			File targetFolder = new File(System.getProperty("user.dir"));
			targetFolder.mkdirs();

			FileOutputStream outputStream = new FileOutputStream(new File(
					targetFolder, DBGFILE));
			ZipOutputStream out = new ZipOutputStream(
					new BufferedOutputStream(outputStream));
			for (int i = 0; i < tableNames.length; i++) {
				String table = tableNames[i];
				String[] cols = null;
				// Entries have the form table|col1,col2; the limit of 2 leaves any further '|' in
				// the column part. For example "T|a,b" gives table T with columns a and b, while a
				// bare name exports the whole table.
				if (table.contains("|")) {
					String[] tmp = table.split("\\|", 2);
					table = tmp[0];
					cols = tmp[1].split(",");
				}
				LOGGER.log(Level.INFO, "Exporting table" + table);

				File dataFile = File.createTempFile("exportdb-", null);

				List<String> bcpOutCmd = getBcpOutCmd(bcpServerAlies, dbname,
						username, password, commandPath, cmdParams, table,
						cols, dataFile, isAERPService, tableWithSkipCols, skipColDefaultValue);
				
				//run
				try { 
					// A failing bcp run is only logged; the loop goes on and still zips whatever
					// the temp file holds.
					runCmd(bcpOutCmd);
				} catch(RuntimeException e){
					e.printStackTrace();
					LOGGER.log(Level.SEVERE, "RuntimeException in doDeal." + e);
				}
				
				//doZipFile(zip, src, name) --zip in src file into zip file
				bResult = doZipFile(out, dataFile, table + ".adb");
				if (!keepTmpFile) {
					dataFile.delete();
				}
				// With a column list the data comes from queryout, so the matching format file is
				// read from the bundled fmt/<table>.fmt resource rather than made by bcp. Its
				// result is not kept in bResult.
				if (cols != null && cols.length != 0) {
					// use embed file
					InputStream inputStream = ExportInfo.class
							.getResourceAsStream("fmt/" + table + ".fmt");
					doZipFile(out, inputStream, table + ".fmt");
				} else {
					// Without columns bcp writes the table's format file itself; "format nul" asks
					// bcp for a format file only, with no data file.
					File fmtFile = File.createTempFile("exportfmt-", null);
					List<String> bcpFmtCmd = getBcpFmtCmd(bcpServerAlies,
							dbname, username, password, commandPath, cmdParams,
							table, cols, fmtFile);
					try { 
						runCmd(bcpFmtCmd);
					} catch(RuntimeException e){
						e.printStackTrace();
						LOGGER.log(Level.SEVERE, "RuntimeException in doDeal." + e);
					}
					bResult = doZipFile(out, fmtFile, table + ".fmt");
					if (!keepTmpFile) {
						fmtFile.delete();
					}
				}

			}

			if (!isDebug()) {
				System.out.println();
			}

			//Special case for AERP
			if (isAERPService)
			{
				collectAERPEdgePolicyData(out);
			} else {
				//Include logs and license file.
				collectLogFile(out);
				collectLicenseFile(out);
	
				// The file handler is closed before LOGFILE is zipped so the debug log is flushed
				// and can be deleted; anything logged later in the run does not reach
				// Log/DebugDiag.log. The AERP branch keeps the handler open and does not pack this
				// log.
				LOGGER.removeHandler(fileHandler);
				fileHandler.close();
				
				File debugDiagLog = new File(LOGFILE);
				bResult = doZipFile(out, debugDiagLog, "Log/DebugDiag.log");
				debugDiagLog.delete();
	
				if(!collectScQueryMSSQLARCSERVE_APP(out))
				{
					LOGGER.log(Level.SEVERE, "Error while collecting the sc query MSSQL$ARCSERVE_APP Output.");
				}
			}
			
			// Closing writes the zip directory; it has to happen before the file is read for
			// encryption, or the encrypted copy holds an incomplete archive.
			out.close();

			// bResult holds only the outcome of the last zip step that set it: the debug log here,
			// or the last table step in the AERP branch. With noEncrypt the plain zip is kept and
			// its path is logged instead.
			if (bResult && !noEncrypt) {
				LOGGER.log(Level.INFO, "Encrypting data...");
				bResult = encrypteRawFile(new File(targetFolder, DBGFILE), new File(
						RAWFILE));
				if (bResult) {
					LOGGER.log(Level.INFO,
							"Please send below file to support:\n\t"
									+ dbgExportPath + "\\" + RAWFILE);
				}
				// The copy runs only after a successful encryption; a failed copy alone sets
				// iResult to 2, which the mapping below leaves untouched.
				if (bResult && !copyFile(userName, userPwd, dbgExportPath, new File(
						RAWFILE))) {
					LOGGER.log(Level.INFO, "Failed to copy file to remote share.");
					bResult = false;
					iResult = 2;
				}
				// The plain zip is removed on this path even when encryption or the copy failed.
				if (!keepTmpFile) {
					new File(targetFolder, DBGFILE).delete();
				}
			} else {
				LOGGER.log(
						Level.INFO,
						"Create export file done:\n\t"
								+ new File(targetFolder, DBGFILE)
										.getAbsolutePath());
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
			LOGGER.log(Level.SEVERE, "UnknownHostException in doDeal." +e);
		} catch (IOException e) {
			e.printStackTrace();
			LOGGER.log(Level.SEVERE, "IOException in doDeal." + e);
			bResult = false;
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		}

		// Exit codes: 0 success, 1 any other failure, 2 when the encrypted file was made but not
		// copied to the share.
		if (iResult == 1) {
			if (bResult) {
				iResult = 0;
			} else {
				iResult = 1;
			}
		}

		return iResult;
	}

	private boolean collectScQueryMSSQLARCSERVE_APP(ZipOutputStream out)
	{
		boolean bResult = false;
		LOGGER.log(Level.INFO, "Collecting sc query MSSQL$ARCSERVE_APP information ...");
	   
		File taskOutPut = new File("ScQuery.log");
		
		// Output is appended, so a leftover file from an earlier run is removed first.
		if (taskOutPut.exists()) {
			taskOutPut.delete();
		}
		
		appendLineToFile(taskOutPut.getName(), "\n\nsc query MSSQL$ARCSERVE_APP Output:");
			
		// Runtime.exec(String) splits on whitespace and starts no shell, so the $ in the service
		// name is passed as is.
		String cmd="sc query MSSQL$ARCSERVE_APP";
		executeCmd(cmd, taskOutPut.getName());
			
			
		// compress taskOutPut to zip
		bResult = doZipFile(out, taskOutPut, "SystemInformation/ScQuery.log");
	    
		taskOutPut.delete();
		
	    return bResult;
	}
	
	/**
	 * Load all tables (with selected columns) 
	 * @return tables 
	 * @throws IOException
	 */
	private String[] loadTables() throws IOException {
		Properties prop = new Properties();
		// Properties iterate in hash order, so tables are exported in no fixed order. Each key
		// becomes "key|value", the value being the comma list of columns.
		prop.load(BaseOperation.class.getResourceAsStream("tables.properties"));
		String[] tables = new String[prop.size()];
		int i = 0;
		for (Object key: prop.keySet()) {
			String v = prop.getProperty((String)key);
			tables[i++] = key + "|" + v;
		}
		return tables;
	}

	/**
	 * Load the tables and the columns exported with their real values
	 * @param isAERPService, boolean variable set within config.properties
	 * @return tables with skip columns 
	 * @throws IOException
	 */
	private HashMap<String,List<String>> loadTablesWithSkipCols(boolean isAERPService) throws IOException {
		// Values are comma lists of columns exported with their real values. Any exception in
		// either branch, including a missing bundled diagConfig.properties, falls back to the
		// aerpConfigTables.properties in the jar.
		Properties prop = new Properties();

		String consolePath = "";
		//In AERP Service Scenario, aerpConfigTables.properties is loaded from console path
		try {
			if (isAERPService == true) {
				consolePath = new File(ConsoleUtil.getInstance().getConsolePath(), "BIN/DiagnosticUtility/aerpConfigTables.properties").getPath();
				LOGGER.log(Level.INFO, "loading aerpConfigTables.properties from filestream ConsolePath " + consolePath);
				FileInputStream fis = new FileInputStream(consolePath);
				if (fis != null) {
					prop = new Properties();
					prop.load(fis);
					fis.close();
				}
			} else {
				//Otherwise diagConfig.properties bundled within the jar is loaded
				prop.load(BaseOperation.class.getResourceAsStream("diagConfig.properties"));
				LOGGER.log(Level.INFO, "loading diagConfig.properties");
	}
		} catch(Exception e)
				{
			LOGGER.log(Level.INFO, "Exception loading aerpConfigTables.properties  from filestream ConsolePath " + consolePath + " loading from jar");
			//Fall back to aerpConfigTables.properties bundled within the jar
					prop.load(BaseOperation.class.getResourceAsStream("aerpConfigTables.properties"));
				}

		HashMap<String,List<String>> tables = new HashMap<String,List<String>>();
		for (Object key: prop.keySet()) {
			String v = prop.getProperty((String)key);
			// Arrays.asList gives a fixed-size list; callers only read it.
			tables.put((String)key, Arrays.asList(v.split(",")));
				}
		return tables;
	}

	/**
	 * Load configuration related properties
	 * @return prop properties 
	 */
	private Properties loadConfigProperties() {
		// Never returns null: any failure, including an unreadable console path, yields empty
		// Properties.
		Properties prop = null;
		String consolePath = "";
		try {
			consolePath = new File(ConsoleUtil.getInstance().getConsolePath(), "BIN/DiagnosticUtility/config.properties").getPath();
			LOGGER.log(Level.INFO, "loading config.properties from filestream ConsolePath " + consolePath);
			FileInputStream fis = new FileInputStream(consolePath);
			if (fis != null) {
				prop = new Properties();
				prop.load(fis);
				fis.close();
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception loading config.properties from filestream ConsolePath " + consolePath + "returning empty");
			prop = new Properties();
		}
		return prop;
	}



	/**
	 * encrypte raw export file
	 * @param rawData
	 * @param targetPath
	 * @return true, success; otherwise false
	 */
	private boolean encrypteRawFile(File rawData, File targetPath) {
		// CipherInputStream encrypts while reading and emits the final padded block at end of
		// stream, so the loop must read to the end.
		try (CipherInputStream bis = new CipherInputStream(
					new FileInputStream(rawData), getCipher());
				BufferedOutputStream os = new BufferedOutputStream(
					new FileOutputStream(targetPath))) {
			byte[] buf = new byte[8192];
			int len;
			while ((len = bis.read(buf)) > 0) {
				os.write(buf, 0, len);
			}
			return true;
		}

		catch (InvalidKeyException e) {
			e.printStackTrace();
			LOGGER.log(Level.SEVERE, "InvalidKeyException in encrypting raw file." + e);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			LOGGER.log(Level.SEVERE, "FileNotFoundException in encrypting raw file." + e);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			LOGGER.log(Level.SEVERE, "NoSuchAlgorithmException in encrypting raw file." + e);
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
			LOGGER.log(Level.SEVERE, "NoSuchPaddingException in encrypting raw file." + e);
		} catch (IOException e) {
			e.printStackTrace();
			LOGGER.log(Level.SEVERE, "IOException in encrypting raw file." + e);
		}
		return false;
	}

	/**
	 * build the bcp command to export data from sql.
	 * @param bcpServerAlies
	 * @param dbname
	 * @param username
	 * @param password
	 * @param commandPath
	 * @param cmdParams
	 * @param table
	 * @param cols
	 * @param dataFile
	 * @return command parameters for bcp
	 */
	private List<String> getBcpOutCmd(String bcpServerAlies, String dbname,
			String username, String password, String commandPath,
			String cmdParams, String table, String[] cols, File dataFile, 
			boolean isAERPService, HashMap<String,List<String>> tableWithSkipCols, String skipColDefaultValue) {
		// Argument order: executable, table or query, out/queryout, data file, credentials,
		// server, format flag, extra params. queryout is needed when a select string is passed;
		// the query builder returns a bare db.dbo.table exactly when there are no columns, which
		// matches "out".
		List<String> cmd = new ArrayList<String>();
		cmd.add(commandPath);
		cmd.add(genQueryStrWithSkipCols(dbname, table, cols, tableWithSkipCols, skipColDefaultValue));

		if (cols != null && cols.length != 0) {
			cmd.add("queryout");
		} else {
			cmd.add("out");
		}
		cmd.add(dataFile.getAbsolutePath());
		// Without a user name bcp uses a trusted connection (-T).
		if (username != null && !username.isEmpty()) {
			cmd.add("-U");
			cmd.add(username);
			cmd.add("-P");
			cmd.add(password);
		} else {
			cmd.add("-T");
		}
		cmd.add("-S");
		cmd.add(bcpServerAlies);
		cmd.add(BaseColFormat);
		// cmdParams must not be null; leading whitespace yields an empty first element, which
		// reaches bcp as an empty argument.
		cmd.addAll(Arrays.asList(cmdParams.split("\\s+")));
		return cmd;
	}

	/**
	 * build the bcp command to export the format file from sql.
	 * @param bcpServerAlies
	 * @param dbname
	 * @param username
	 * @param password
	 * @param commandPath
	 * @param cmdParams
	 * @param table
	 * @param cols
	 * @param dataFile
	 * @return command parameters for bcp
	 */
	private List<String> getBcpFmtCmd(String bcpServerAlies, String dbname,
			String username, String password, String commandPath,
			String cmdParams, String table, String[] cols, File dataFile) {
		List<String> cmd = new ArrayList<String>();
		cmd.add(commandPath);
		cmd.add(genQueryStr(dbname, table, cols));
		cmd.add("format");
		cmd.add("nul");
		cmd.add("-f");
		cmd.add(dataFile.getAbsolutePath());
		if (username != null && !username.isEmpty()) {
			cmd.add("-U");
			cmd.add(username);
			cmd.add("-P");
			cmd.add(password);
		} else {
			cmd.add("-T");
		}
		cmd.add("-S");
		cmd.add(bcpServerAlies);
		cmd.add(BaseColFormat);
		cmd.addAll(Arrays.asList(cmdParams.split("\\s+")));
		return cmd;
	}

	/**
	 * generate select sql statement
	 * @param dbname
	 * @param table
	 * @param cols
	 * @return select statement
	 */
	private String genQueryStr(String dbname, String table, String[] cols) {
		// For dbname db, table T and columns a, b this gives "select [a],[b] from db.dbo.T"; with
		// no columns just "db.dbo.T".
		if (cols != null && cols.length != 0) {
			StringBuilder sb = new StringBuilder("select ");
			boolean first = true;
			for (String col : cols) {
				if (!first) {
					sb.append(",");
				} else {
					first = false;
				}
				sb.append("[" + col + "]");
			}
			sb.append(" from " + dbname + ".dbo." + table);
			return sb.toString();
		} else {
			return dbname + ".dbo." + table;
		}
	}

	/**
	 * generate select sql statement with skip columns
	 * Here, the skipCols is the list of cols exported with their real values; all other columns are replaced by a placeholder
	 * @param dbname
	 * @param table
	 * @param cols
	 * @param tableWithSkipCols is hashmap contains list of tables & columns for the corresponding table exported with their real values
	 * @param skipColDefaultValue is text placeholder for the replaced columns
	 * @return select statement
	 */

	private String genQueryStrWithSkipCols(String dbname, String table,
			String[] cols, HashMap<String,List<String>> tableWithSkipCols, String skipColDefaultValue) {
		// Columns listed for the table in tableWithSkipCols keep their real values; every other
		// selected column is masked, and a table missing from the map has all of them masked. E.g.
		// columns a, b with skip list [a] and placeholder X give "select [a],CASE WHEN [b] IS NOT
		// NULL THEN 'X' ELSE [b] end as [b] from db.dbo.T".
		if (cols != null && cols.length != 0) {
			StringBuilder sb = new StringBuilder("select ");
			List<String> skipCols = tableWithSkipCols.get(table);
			if (skipCols != null && skipCols.size() >= 0) {
				boolean first = true;
				for (String col : cols) {
					if (!first) {
						sb.append(",");
					} else {
						first = false;
					}
					if (skipCols.contains(col)) {
						sb.append("[" + col + "]");
					} else {
						sb.append(getQueryStrWithCaseStmtForCol(col,skipColDefaultValue));
					}
				}
			} else {
				boolean first = true;
				for (String col : cols) {
					if (!first) {
						sb.append(",");
					} else {
						first = false;
					}
					sb.append(getQueryStrWithCaseStmtForCol(col,skipColDefaultValue));
				}
			}
			sb.append(" from " + dbname + ".dbo." + table);
			return sb.toString();
		} else {
			return dbname + ".dbo." + table;
		}
	}

	/**
	 * generate select statement - case statement for col
	 * QueryStr for column - which needs to be replaced
	 * Here, we collect/export the columns, by replacing non-null values with the placeholder value. 
	 *  
	 * @param col
	 * @param skipColDefaultValue
	 * @return case expression for the column
	 */
	private String getQueryStrWithCaseStmtForCol(String col, String skipColDefaultValue) {
		// NULLs stay NULL, so masked output still shows which values were empty; the alias keeps
		// the column name. A null placeholder is concatenated as the text null.
		return "CASE WHEN [" + col + "] IS NOT NULL THEN '" + skipColDefaultValue + "' ELSE [" + col
				+ "] end as [" + col + "]";
	}

	/**
	 * compress diag log files
	 * @param out
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws InvalidKeyException
	 */
	protected void collectLogFile(ZipOutputStream out) 
			throws IOException, NoSuchAlgorithmException,
			NoSuchPaddingException, InvalidKeyException {
		File tomcatLogFolder = new File(tomcatLog);
		File[] tomcatLogs = tomcatLogFolder.listFiles();
		if (tomcatLogs != null) {
			for (int i = 0; i < tomcatLogs.length; i++) {
				File file = tomcatLogs[i];
				// endsWith("log") matches any name ending in those letters, not only .log, and
				// misses rotated names like x.log.2.
				if (file.getName().endsWith("log")) {
					LOGGER.log(Level.INFO, "Collect log " + file.getName());
					doZipFile(out, file, "tomcatLogs/" + file.getName());
				}
			}
		}
		File arcserveLogFolder = new File(arcserveLog);
		File[] arcserveLogs = arcserveLogFolder.listFiles();
		if (arcserveLogs != null) {
			for (int i = 0; i < arcserveLogs.length; i++) {
				File file = arcserveLogs[i];
				// The console log folder also takes the first rotated file, *.log.1.
				if (file.getName().endsWith("log")
						|| file.getName().endsWith("log.1")) {
					LOGGER.log(Level.INFO, "Collect log " + file.getName());
					doZipFile(out, file, "consoleLogs/" + file.getName());
				}
			}
		}
		
		File wso2Folder = new File(wso2Log);
		File[] wso2Logs = wso2Folder.listFiles();
		if (wso2Logs != null) {
			for (int i = 0; i < wso2Logs.length; i++) {
				File file = wso2Logs[i];
				if (file.getName().endsWith("log")) {
					LOGGER.log(Level.INFO, "Collect log " + file.getName());
					doZipFile(out, file, "wso2Logs/" + file.getName());
				}
			}			
		}

		File configFolder = new File(configurationDir);
		File[] cfgFiles = configFolder.listFiles();
		if (cfgFiles != null) {
			for (int i = 0; i < cfgFiles.length; i++) {
				File file = cfgFiles[i];
				// skip SyncFormat folder
				LOGGER.log(Level.INFO, "Collect configuaration " + file.getName() );
				// Subdirectories other than SyncFormat reach doZipFile too; opening a directory
				// throws FileNotFoundException, so they are left out with an error logged. The
				// line above logs every entry, SyncFormat included.
				if (!file.getName().contentEquals("SyncFormat")) {
					doZipFile(out, file, "Configuration/" + file.getName());
				}
			}
		}
	
		if(!collectDirectoryBrowseInfo(out))
		{
			LOGGER.log(Level.SEVERE, "Error while collecting the directory browse of Management folder.");
		}
	
	}

	/**
	 * compress directoryInfo log file
	 * @param out
	 * @return true, success; otherwise false
	 * @throws UnknownHostException 
	 */
	protected boolean collectDirectoryBrowseInfo(ZipOutputStream out) throws UnknownHostException 
	{
		boolean bResult = false;
		LOGGER.log(Level.INFO, "Collecting directory browse information of Management folder...");
	   
		File taskOutPut = new File("ManagementDirectoryBrowse.log");
		
		// Output is appended, so a leftover file from an earlier run is removed first.
		if (taskOutPut.exists()) {
			taskOutPut.delete();
		}

		String mgmtPath =  "\"" +mmPath+ "\"";
		appendLineToFile(taskOutPut.getName(), "\n\n directory browse of Management folder Output: " + mgmtPath);
			
		// dir is a cmd built-in, so it runs through cmd /c.
		String cmd= "cmd /c dir /s " + mgmtPath;
		executeCmd(cmd, taskOutPut.getName());
			
			
		// compress taskOutPut to zip
		bResult = doZipFile(out, taskOutPut, "consoleLogs/ManagementDirectoryBrowse.log");
	    
		taskOutPut.delete();
		
	    return bResult;
	}
	
	/**
	 *  append a new line to a file
	 * @param filename full path of the file 
	 * @param content new line
	 * @return true, success; otherwise false
	 */
	public boolean appendLineToFile(String filename, String content) {
		try {
		    // Opens in append mode and closes after each line, so every output line reopens the
		    // file.
		    PrintWriter out=new PrintWriter(new BufferedWriter(new FileWriter(filename, true)));
	 	    out.println(content);
		    out.close();
		    
		    return true;
		 
	 	}catch (IOException e) {
	 		LOGGER.log(Level.SEVERE, "some exception in reading cmd output" + e);
	 		return false;
		}
	}
	
	/**
	 *  execute the cmd
	 * @param cmd
	 * @param logName
	 * @return true, success; otherwise false
	 */
	
	public boolean executeCmd(String cmd, String logName) {
		LOGGER.log(Level.INFO, "cmd is: " + cmd);
		Process p = null;
		try {
			p = Runtime.getRuntime().exec(cmd);
			
			BufferedReader cmdInput = new BufferedReader
				        (new InputStreamReader(p.getInputStream()));

			BufferedReader cmdError = new BufferedReader
				        (new InputStreamReader(p.getErrorStream()));
			
			String cmdout = "";
			try {
				// The read comes before the logName test, so with a null logName one line is read
				// and nothing is written. All stdout lines are written before any stderr line.
				while ((cmdout = cmdInput.readLine()) != null && logName != null){
					appendLineToFile(logName, cmdout);
				}
			}catch(Exception err) {
				LOGGER.log(Level.SEVERE, "Exception in reading cmd output" + err);
				return false;
			}
			
			try {
				while ((cmdout = cmdError.readLine()) != null && logName != null){
					appendLineToFile(logName, cmdout);
				}
			}catch(Exception error) {
				LOGGER.log(Level.SEVERE, "Exception in reading cmd output" + error);
				return false;
			}			
			
			// A non-zero exit code is only logged; the method still returns true.
			if (p.waitFor() != 0) {
				LOGGER.log(Level.SEVERE, "exitvalue: " + p.exitValue());
			}

			
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in executing process" + e);
			return false;
		} 
		return true;
	}
	
	/**
	 * compress license file if needed.
	 * @param out
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	private void collectLicenseFile(ZipOutputStream out)
			throws InvalidKeyException, NoSuchAlgorithmException,
			NoSuchPaddingException, FileNotFoundException, IOException{
		// With a null licensePath the file is looked up as ca.olf in the working directory;
		// nothing is added when it is absent.
		File olffile = new File(licensePath, "ca.olf");
		if (olffile.exists()) {
			doZipFile(out, olffile, "licenses/ca.olf");
		}
	}

	/**
	 * fine tune command line parameters
	 */
	@Override
	protected void mergeCmdLine(CommandLine cmdline, Properties prop) {
		super.mergeCmdLine(cmdline, prop);
		if (cmdline.hasOption("table")) {
			// Stored as String[], not String; doDeal reads it with get.
			prop.put("tableNames", cmdline.getOptionValues("table"));
		}
		if (cmdline.hasOption("mmPath")) {
			prop.put("mmPath", cmdline.getOptionValue("mmPath"));
		}
		if (cmdline.hasOption("agentPath")) {
			prop.put("agentPath", cmdline.getOptionValue("agentPath"));
		}
		if (cmdline.hasOption("keepFile")) {
			prop.put("keepfile", true);
		}
	}

	/**
	 * add diag options
	 */
	@Override
	protected Options getOption() {
		Options options = super.getOption();
		if (isDebug()) {
			options.addOption("keepFile", false, "Keep temp file");
			// OptionBuilder keeps static state that create() resets, so each option's calls must
			// come right before its create. With ';' as separator, -table "T1;T2|a,b" gives the
			// two entries T1 and T2|a,b.
			OptionBuilder.withDescription("table names");
			OptionBuilder.hasArgs();
			OptionBuilder.withValueSeparator(';');
			options.addOption(OptionBuilder.create("table"));
			OptionBuilder.withDescription("management console path");
			OptionBuilder.hasArg();
			options.addOption(OptionBuilder.create("mmPath"));
			OptionBuilder.withDescription("agent path");
			OptionBuilder.hasArg();
			options.addOption(OptionBuilder.create("agentPath"));
		}
		return options;
	}

	/**
	 * read data from input stream and zip it to out
	 * @param out zip stream
	 * @param file one file needs to be zipped
	 * @param name file name in zip
	 * @return true, success; otherwise false
	 */
	public static boolean doZipFile(ZipOutputStream out, File file, String name) {
		try {
			// A directory or a missing file makes this return false without adding an entry.
			FileInputStream inputStream = new FileInputStream(file);
			return doZipFile(out, inputStream, name);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			LOGGER.log(Level.SEVERE, "IOException in zipping file " + name + "." +e);
			return false;
		}
	}

	/**
	 * read data from input stream and zip it to out
	 * @param out zip stream
	 * @param inputStream one file needs to be zipped
	 * @param name file name in zip
	 * @return true, success; otherwise false
	 */
	private static boolean doZipFile(ZipOutputStream out,
			InputStream inputStream, String name) {
		byte[] buf = new byte[8192];

		// putNextEntry throws a ZipException on a duplicate name. If copying fails midway the
		// entry stays open; the next putNextEntry closes it with the bytes written so far.
		ZipEntry ze = new ZipEntry(name);
		// Closing bis closes inputStream too, also when the entry fails.
		try (BufferedInputStream bis = new BufferedInputStream(inputStream)) {
			out.putNextEntry(ze);
			int len;
			while ((len = bis.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			out.closeEntry();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			LOGGER.log(Level.SEVERE, "IOException in zipping file " + name + "." +e);
			return false;
		}
	}

	/**
	 * get cipher
	 * @return Cipher
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 */
	protected Cipher getCipher() throws InvalidKeyException,
			NoSuchAlgorithmException, NoSuchPaddingException {
		// With no mode or padding named, the provider's defaults apply; whatever decrypts the file
		// must use the same transformation and the KeyUtil key.
		Cipher cipherEncrypt = Cipher.getInstance("DES");
		cipherEncrypt.init(Cipher.ENCRYPT_MODE, KeyUtil.getKey());
		return cipherEncrypt;
	}

	/**
	 * get command syntax
	 * @return command syntax
	 */
	@Override
	protected String getCmdSynx() {
		return "arcserveConsoleSupport.bat [OPTIONS]";
	}

	public static boolean doZipEdgePolicyData(String path, File file, ZipOutputStream out) throws Exception 
	{
		try (FileInputStream in = new FileInputStream(file))
		{
			LOGGER.log(Level.INFO, "Zipping edgePolicy.xml file " + file.getName() + "to path "+ path);
			byte[] buf = new byte[8192];
        	// Add ZIP entry to output stream. 
        	out.putNextEntry(new ZipEntry(path + "/" +file.getName()));

        	LOGGER.log(Level.INFO, "FileInputStream length of edgePolicy.xml file " + path +"/"+file.getName() + file.length()); 

        	int len;
        	while ((len = in.read(buf)) > 0) {
        		out.write(buf, 0, len);
        	}

        	out.closeEntry();
			return true;
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception Zipping edgePolicy.xml file " + file.getName() + "to path "+ path);
			return false;
		}
	}
	
	/**
	 * compress AERP edge policy folder, deleting the collected files
	 * @param out
	 */
	public static void collectAERPEdgePolicyData(ZipOutputStream out) {
		try
		{
			String consolePath = new File(ConsoleUtil.getInstance().getConsolePath(), "BIN/DiagnosticUtility/as_edge_policy").getPath();
			LOGGER.log(Level.INFO, "Zipping edgePolicy folder from path "+consolePath);
			File edgePolicyDataDir = new File(consolePath);
			if (edgePolicyDataDir.exists() && edgePolicyDataDir.isDirectory()) {
				LOGGER.log(Level.INFO, "edgePolicy folder exists in the path "+consolePath);
				File[] policyXMLFiles = edgePolicyDataDir.listFiles();
				if (policyXMLFiles != null) {
					for (int i = 0; i < policyXMLFiles.length; i++) {
						File file = policyXMLFiles[i];
						LOGGER.log(Level.INFO, "Zipping edgePolicy.xml file " + file.getName());
						// A file is deleted once zipped, though the archive is not yet closed or
						// encrypted at this point.
						if (doZipEdgePolicyData(edgePolicyDataDir.getName(),file, out)) {
							file.getAbsoluteFile().delete();
						}
					}
				}
				LOGGER.log(Level.INFO, "Deleting edgePolicy directory exists in the path "+consolePath);
				// File.delete removes only an empty directory, so the folder stays if any file
				// failed to zip or to delete.
				edgePolicyDataDir.getAbsoluteFile().delete();
			} else {
				LOGGER.log(Level.INFO, "edgePolicy folder doesn't exists in the path "+consolePath);
			}
		} catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception zipping as_edge_policy folder in doDeal." + e);
		}
	}
}
