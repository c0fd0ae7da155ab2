/*
 * Template for a command-line operation. deal loads config.properties (classpath first, then the
 * working directory) and adds the console and licence paths. It then attaches a file log handler,
 * parses the arguments into the same Properties and passes them to the subclass's doDeal.
 * Subclasses supply doDeal and getCmdSynx, and may override isDebug, checkArg and the option set.
 * parseArgs and printHelp both build their options from getOption, so the debug-only options are
 * accepted and listed only when isDebug returns true. runCmd runs an external command to
 * completion and fails on a positive exit code.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Properties;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.crypto.NoSuchPaddingException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public abstract class BaseOperation {
	protected static String RAWFILE = "";
	/**
	 * Relative path, resolved against the JVM working directory; static, so the fallback assigned
	 * in deal changes it for every instance.
	 */
	protected static String LOGFILE = "../../Logs/DebugDiag.log";

	protected String DBGFILE = "arcserveSupport.zip";
	/**
	 * Static and reassigned on each call to deal, so all instances share the most recently opened
	 * handler.
	 */
	protected static Handler fileHandler = null;
	protected final static Logger LOGGER = Logger.getLogger(BaseOperation.class.getName());

	/**
	 * Returning false hides the debug-only options in getOption and keeps runCmd from echoing the
	 * command and its output; subclasses override it to enable both.
	 */
	protected boolean isDebug() {
		return false;
	}

	/**
	 * Returns 0 when help was asked for or the arguments were rejected, otherwise doDeal's result.
	 * If the classpath copy is missing, the working-directory copy must exist, or the
	 * FileNotFoundException from its FileInputStream propagates out of deal.
	 */
	public int deal(String[] args) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {

		Properties prop_Config = new Properties();
		try {
			// The classpath copy comes first; whichever copy loads, loadDefaultValue then fills in
			// mmPath and licensePath.
			InputStream configStream = BaseOperation.class.getResourceAsStream("config.properties");
			if (configStream == null) {
				throw new FileNotFoundException("config.properties is not on the classpath");
			}
			prop_Config.load(configStream);
			configStream.close();
		} catch (IOException e) {
			/**
			 * if there are any issues in loading default config.properties file configured as part of jar file , use . property file which exists at the same location where .class files are extracted
			 */
			FileInputStream fis = new FileInputStream("config.properties");
			prop_Config.load(fis);
			fis.close();
		}
		// Runs after the file is loaded, so mmPath and licensePath replace any same-named keys
		// from the file; a licensePath option can still override it in mergeCmdLine.
		loadDefaultValue(prop_Config);

		// Below code is to add Filehandlers to logger instance
		try {
			// FileHandler throws IOException when the ../../Logs directory cannot be opened from
			// the working directory; the retry has no catch, so a second failure propagates out of
			// deal.
			fileHandler = new FileHandler(LOGFILE);
		} catch (IOException e) {
			// Fall back to the current working directory
			LOGFILE = "DebugDiag.log";
			fileHandler = new FileHandler(LOGFILE);

		}
		Formatter simpleFormatter = new SimpleFormatter();
		Handler consoleHandler = new ConsoleHandler();

		fileHandler.setFormatter(simpleFormatter);
		// With both the handler and the logger at ALL, every record logged after this point
		// reaches the file, whatever its level.
		fileHandler.setLevel(Level.ALL);
		LOGGER.addHandler(consoleHandler);
		LOGGER.addHandler(fileHandler);
		/**
		 * Remove console handler such that we dont log logs at INFO to Command Prompt
		 */
		LOGGER.removeHandler(consoleHandler);
		LOGGER.setLevel(Level.ALL);

		// Command-line values are merged last, after the config file and the registry defaults, so
		// they win over both.
		if (!dealCmdLine(args, prop_Config))
			return 0;

		return doDeal(prop_Config);
	}

	/**
	 * Puts the console install path under mmPath and the licence folder under licensePath;
	 * ConsoleUtil supplies a fixed default path when the registry query fails.
	 */
	protected void loadDefaultValue(Properties prop) {
		String consolePath = ConsoleUtil.getInstance().getConsolePath();

		LOGGER.log(Level.INFO, "Load Console install path " + consolePath);

		prop.put("mmPath", consolePath);
		prop.put("licensePath", ConsoleUtil.getInstance().getLicensePath());
	}

	protected abstract int doDeal(Properties prop) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException;

	/**
	 * Prints usage and returns false for -help, a failed checkArg or a parse error; only when it
	 * returns true has prop been updated from the command line.
	 */
	protected boolean dealCmdLine(String[] args, Properties prop) {
		CommandLine cmdline = null;

		try {
			cmdline = parseArgs(args);
			if (cmdline.hasOption("help")) {
				printHelp(getCmdSynx());
				return false;
			}

			if (!checkArg(cmdline)) {
				printHelp(getCmdSynx());
				return false;
			}
		} catch (ParseException e2) {
			System.err.println(e2.getMessage());
			LOGGER.log(Level.SEVERE, e2.getMessage());
			printHelp(getCmdSynx());
			return false;
		}
		mergeCmdLine(cmdline, prop);

		return true;
	}

	protected abstract String getCmdSynx();

	/**
	 * Accepts any parsed command line; subclasses override it to require particular options.
	 */
	protected boolean checkArg(CommandLine cmdline) {
		return true;
	}

	/**
	 * Maps option names onto property keys, e.g. -S host stores server=host and -U stores
	 * username. An absent option leaves its key as loaded, except exportPath, which falls back to
	 * the JVM working directory (user.dir). noEncrypt is stored as a Boolean, not a String, so
	 * Properties.getProperty returns null for it and it must be read with get.
	 */
	protected void mergeCmdLine(CommandLine cmdline, Properties prop) {

		if (cmdline.hasOption("S")) {
			prop.put("server", cmdline.getOptionValue("S"));
		}
		if (cmdline.hasOption("d")) {
			prop.put("dbname", cmdline.getOptionValue("d"));
		}

		if (cmdline.hasOption("U")) {
			prop.put("username", cmdline.getOptionValue("U"));
		}

		if (cmdline.hasOption("P")) {
			prop.put("password", cmdline.getOptionValue("P"));
		}

		// bcp, cmdParams, noEncrypt and licensePath exist in getOption only when isDebug is true;
		// otherwise the parser rejects them before this point, and these branches never match.
		if (cmdline.hasOption("bcp")) {
			prop.put("commandPath", cmdline.getOptionValue("bcp"));
		}
		if (cmdline.hasOption("path")) {
			prop.put("exportPath", cmdline.getOptionValue("path"));
		} else {
			prop.put("exportPath", System.getProperty("user.dir"));
		}
		if (cmdline.hasOption("user")) {
			prop.put("usrName", cmdline.getOptionValue("user"));
		}

		if (cmdline.hasOption("pass")) {
			prop.put("usrPass", cmdline.getOptionValue("pass"));
		}

		if (cmdline.hasOption("cmdParams")) {
			prop.put("cmdParams", cmdline.getOptionValue("cmdParams"));
		}

		if (cmdline.hasOption("noEncrypt")) {
			prop.put("noEncrypt", true);
		}

		if (cmdline.hasOption("licensePath")) {
			prop.put("licensePath", cmdline.getOptionValue("licensePath"));
		}

		if (cmdline.hasOption("xmlConfig")) {
			prop.put("xmlPath", cmdline.getOptionValue("xmlConfig"));
		}

	}

	/**
	 * Usage shows the cmd text from getCmdSynx followed by the options from getOption, so its
	 * contents follow the debug mode.
	 */
	protected void printHelp(String cmd) {

		HelpFormatter formatter = new HelpFormatter();

		Options options = getOption();

		formatter.printHelp(cmd, options);

	}

	/**
	 * Built anew on each call. OptionBuilder keeps its settings in static state until create, so
	 * each withDescription and hasArg pair must be followed by its own create before the next
	 * option is begun.
	 */
	protected Options getOption() {
		Options options = new Options();
		options.addOption("help", false, "print help");
		OptionBuilder.withDescription("database name");
		OptionBuilder.hasArg();

		options.addOption(OptionBuilder.create("d"));

		OptionBuilder.withDescription("remote sqlserver host name");
		OptionBuilder.hasArg();
		options.addOption(OptionBuilder.create("S"));

		OptionBuilder.withDescription("sqlserver username");
		OptionBuilder.hasArg();
		options.addOption(OptionBuilder.create("U"));

		OptionBuilder.withDescription("sqlserver password");
		OptionBuilder.hasArg();
		options.addOption(OptionBuilder.create("P"));

		OptionBuilder.withDescription("export path (Can be a remote share)");
		OptionBuilder.hasArg();
		options.addOption(OptionBuilder.create("path"));

		OptionBuilder.withDescription("usrName (If export path is a remote share, user name to access it)");
		OptionBuilder.hasArg();
		options.addOption(OptionBuilder.create("user"));

		OptionBuilder.withDescription("usrPass (If export path is a remote share, user password to access it)");
		OptionBuilder.hasArg();
		options.addOption(OptionBuilder.create("pass"));

		OptionBuilder.withDescription("xmlConfigurationFile (Optional)");
		OptionBuilder.hasArg();
		options.addOption(OptionBuilder.create("xmlConfig"));

		if (isDebug()) {
			OptionBuilder.withDescription("bcp.exe path");
			OptionBuilder.hasArg();
			options.addOption(OptionBuilder.create("bcp"));
			OptionBuilder.withDescription("cmd params");
			OptionBuilder.hasArg();
			options.addOption(OptionBuilder.create("cmdParams"));

			// No hasArg, so noEncrypt is a bare flag that takes no value.
			OptionBuilder.withDescription("do not encrypt db file");
			options.addOption(OptionBuilder.create("noEncrypt"));
			OptionBuilder.withDescription("license path");
			OptionBuilder.hasArg();
			options.addOption(OptionBuilder.create("licensePath"));

		}
		return options;
	}

	/**
	 * parseArgs and printHelp both call getOption rather than this method, so these options take
	 * effect only in a subclass that overrides them to use it.
	 */
	protected Options getImportOption() {
		Options options = new Options();
		options.addOption("help", false, "print help");

		OptionBuilder.withDescription("path where the content needs to be unzipped");
		OptionBuilder.hasArg();
		options.addOption(OptionBuilder.create("path"));

		return options;
	}

	protected CommandLine parseArgs(String[] args) throws ParseException {
		// GnuParser accepts multi-letter options with a single dash, such as -path or -xmlConfig.
		CommandLineParser parser = new GnuParser();
		return parser.parse(getOption(), args);
	}

	/**
	 * With no work directory, the child inherits the JVM working directory.
	 */
	protected void runCmd(List<String> cmd) throws IOException {
		runCmd(cmd, null);
	}

	protected void runCmd(List<String> cmd, File workdir) throws IOException {
		if (isDebug()) {
			LOGGER.log(Level.INFO, "Running cmd:\n" + cmd);
		}
		Process p = null;

		// Merging stderr into stdout leaves one stream to drain, so reading it to the end below
		// keeps the child from blocking on a full pipe.
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
		if (workdir != null) {
			pb.directory(workdir);
		}
		p = pb.start();

		// Drain the command output; it is only printed in debug mode
		InputStream inputStream = p.getInputStream();
		InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
		BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
		String line;

		// The loop ends when the child closes its output, which normally happens when it exits, so
		// waitFor below returns promptly.
		while ((line = bufferedReader.readLine()) != null) {
			if (isDebug()) {
				System.out.println(line);
			}
		}
		bufferedReader.close();
		try {
			p.waitFor();
		} catch (InterruptedException e) {
			// Restores the interrupt flag before wrapping the exception, so callers can still see
			// the interruption.
			Thread.currentThread().interrupt();
			throw new IOException(e);
		}
		// Only a positive exit code fails; zero and negative codes return normally. The failure is
		// an unchecked RuntimeException, so callers that catch only IOException do not receive it.
		if (p.exitValue() > 0) {
			throw new RuntimeException("exitValue " + p.exitValue());
		}

	}
}
