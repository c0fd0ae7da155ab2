/*
 * Finds two install paths on demand and caches them, by running the Windows reg query command and
 * scanning its output. When the query cannot start or finds no matching line, it uses fixed
 * default paths instead. The single shared instance holds the cached values, so each lookup runs
 * at most once per process, because neither lookup ever yields null.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.prefs.Preferences;

public class ConsoleUtil
{
    private static ConsoleUtil INSTANCE = null;

    private String BaseEdgeInstallPath = null;

    private String LicensePath = null;

    private ConsoleUtil()
    {

    }

    public static ConsoleUtil getInstance()
    {
        if (INSTANCE == null)
        {
            INSTANCE = new ConsoleUtil();
        }
        return INSTANCE;
    }

    /**
     * The first call runs the registry query, and later calls return the cached string. An
     * IOException from starting reg is printed, and the default path is used.
     */
    public String getConsolePath()
    {
        if (BaseEdgeInstallPath == null)
        {
            // try to get Path from Registry
            try
            {
                BaseEdgeInstallPath = getConsolePath_Reg();
            }
            catch (IOException e)
            {
                e.printStackTrace();
                BaseEdgeInstallPath = "C:\\Program Files\\Arcserve\\Unified Data Protection\\Management\\";
            }

        }
        return BaseEdgeInstallPath;

    }

    public String getLicensePath()
    {
        if (LicensePath == null)
        {
            // try to get Path from Registry
            try
            {
                LicensePath = getLicensePath_Reg();
            }
            catch (IOException e)
            {
                e.printStackTrace();
                LicensePath = "C:\\Program Files (x86)\\CA\\SharedComponents\\CA_LIC\\";
            }

        }
        return LicensePath;

    }

	private String getConsolePath_Java()
	{
		Preferences systemPrefs = Preferences.systemRoot();

		return "";
	}

	/**
	 * Returns the rest of the first line that contains the value name and type, separated by four
	 * spaces as reg query prints them, trimmed; e.g. "    Path    REG_SZ    D:\X\" gives "D:\X\".
	 * Returns the default when no line matches, as when the key is absent. destroy in finally ends
	 * the process even when a match returns early.
	 */
	private String getConsolePath_Reg() throws IOException
	{
		String cmd[] = new String[] { "reg", "query", "HKEY_LOCAL_MACHINE\\SOFTWARE\\Arcserve\\Unified Data Protection\\Management", "/v", "Path", "/t", "REG_SZ" };

		Process proc = new ProcessBuilder(cmd).redirectErrorStream(true).start();

		InputStream inputStream = proc.getInputStream();
		InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
		String line;

		try (BufferedReader bufferedReader = new BufferedReader(inputStreamReader))
		{
			while ((line = bufferedReader.readLine()) != null)
			{
				String key = "Path    REG_SZ";
				if (line.contains(key))
				{
					return line.substring(line.indexOf(key) + key.length()).trim();
				}
			}
		}
		finally
		{
			proc.destroy();
		}

		return "C:\\Program Files\\Arcserve\\Unified Data Protection\\Management\\";
	}
    /**
     * Same scan as getConsolePath_Reg, but it reads InstallPath under the Wow6432Node key, which
     * is the 32-bit registry view on 64-bit Windows.
     */
    private String getLicensePath_Reg() throws IOException
    {
        String cmd[] = new String[] { "reg", "query", "HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\ComputerAssociates\\License", "/v", "InstallPath", "/t", "REG_SZ" };

        Process proc = new ProcessBuilder(cmd).redirectErrorStream(true).start();

        InputStream inputStream = proc.getInputStream();
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        String line;

        try (BufferedReader bufferedReader = new BufferedReader(inputStreamReader))
        {
            while ((line = bufferedReader.readLine()) != null)
            {
                String key = "InstallPath    REG_SZ";
                if (line.contains(key))
                {
                    return line.substring(line.indexOf(key) + key.length()).trim();
                }
            }
        }
        finally
        {
            proc.destroy();
        }

        return "C:\\Program Files (x86)\\CA\\SharedComponents\\CA_LIC\\";
    }
}
