/*
 * Runs the auditing service from the command line. main builds an AseAuditor, whose constructor
 * parses the options and loads the named properties file into the process-wide Configuration. main
 * then registers a shutdown hook and calls start. start brings up the WriterQueueHandler singleton
 * and its writers first. It then creates every collector class listed in the configuration by
 * reflection, inits all of them before starting any, and keeps them in _collectors for stop. stop
 * ends the collectors before the writer queue and its writers; bad options print the usage and
 * exit with status 1.
 */
package sek.ase.auditor;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import sek.ase.auditor.collectors.SybAbstractCollector;
import sek.ase.auditor.utils.Configuration;
import sek.ase.auditor.utils.StringUtil;
import sek.ase.auditor.wqs.WriterQueueHandler;

/**
 * The start of the service: loads the configuration file named on the command line, creates the
 * writers and the collectors that it names, and runs until stopped (Ctrl-C or SIGTERM).
 */
public class AseAuditor
{
	private static Logger _logger = LogManager.getLogger();

	public static final String PROPKEY_collectorClasses = "AseAuditor.collector.classes";
	/**
	 * A null default means a missing key reaches start as null, which start rejects with an
	 * exception, so at least one collector class must be configured.
	 */
	public static final String DEFAULT_collectorClasses = null;

	private static final String USAGE = ""
			+ "Usage: " + AseAuditor.class.getSimpleName() + " -C FILE\n"
			+ "  -C, --config FILE   the configuration file (required)\n"
			+ "  -h, --help          print this usage\n"
			+ "  -v, --version       print the version\n";

	/**
	 * Filled only by start, after each collector's init returns. stop walks this list, so it also
	 * stops collectors that were inited but never started because a later one failed.
	 */
	private List<SybAbstractCollector> _collectors = new ArrayList<>();

	public static void main(String[] args)
	{
		AseAuditor auditor;
		try
		{
			auditor = new AseAuditor(args);
		}
		catch (NormalExitException ex)
		{
			// -h or -v: printed, and the process ends normally
			return;
		}
		catch (IllegalArgumentException ex)
		{
			// The exception's message comes first, then the usage; the status 1 lets a calling
			// script see that the command line or the configuration file was not usable.
			System.out.println(ex.getMessage());
			System.out.print(USAGE);
			System.exit(1);
			return;
		}

		// The hook is registered before start, so when start throws, System.exit(1) runs the hook,
		// and stop ends whatever start had brought up by then.
		try
		{
			// Stops the collectors, the writer queue and the writers, whatever has been started
			Runtime.getRuntime().addShutdownHook(new Thread(auditor::stop, "ShutdownHook"));
			auditor.start();
		}
		catch (Exception ex)
		{
			_logger.error("Problems starting " + Version.getAppName() + ", the service ends. Caught: " + ex, ex);
			System.exit(1);
		}
	}

	/**
	 * Reads the command line and loads the configuration file into the combined configuration.
	 * 
	 * @throws NormalExitException     after printing the usage or the version
	 * @throws IllegalArgumentException when the command line or the configuration file is not usable
	 */
	public AseAuditor(String[] args)
	throws NormalExitException
	{
		String configFile = null;
		// Options are read left to right: -h or -v ends the parse at once, even after other
		// options, and a repeated -C keeps the last file.
		for (int i = 0; i < args.length; i++)
		{
			switch (args[i])
			{
			case "-h":
			case "--help":
				System.out.print(USAGE);
				throw new NormalExitException("help");

			case "-v":
			case "--version":
				System.out.println(Version.getAppName() + " " + Version.getVersionStr() + ", build " + Version.getBuildStr());
				throw new NormalExitException("version");

			case "-C":
			case "--config":
				// For example, "-C" as the last argument has no file name after it, so reading
				// args[i + 1] would overrun the array.
				if (i + 1 >= args.length)
					throw new IllegalArgumentException("Option '" + args[i] + "' needs a file name.");
				configFile = args[++i];
				break;

			default:
				throw new IllegalArgumentException("Unknown option '" + args[i] + "'.");
			}
		}
		if (configFile == null)
			throw new IllegalArgumentException("No configuration file was given.");

		// Properties.load adds the file's keys to the shared instance, replacing any key the file
		// also sets and keeping the others.
		try (Reader reader = new FileReader(configFile, StandardCharsets.UTF_8))
		{
			Configuration.getCombinedConfiguration().load(reader);
		}
		catch (IOException ex)
		{
			throw new IllegalArgumentException("Can't read the configuration file '" + configFile + "'. Caught: " + ex);
		}
	}

	/** Starts the writer queue with its writers, then inits (tests its connection) and starts each collector. */
	public void start()
	throws Exception
	{
		Configuration conf = Configuration.getCombinedConfiguration();
		_logger.info("Starting " + Version.getAppName() + " " + Version.getVersionStr() + ", build " + Version.getBuildStr() + ".");

		// init creates and prints the writers; start then starts their services and the queue
		// thread, so collectors only queue to writers that are running.
		WriterQueueHandler.getInstance().init(conf);
		WriterQueueHandler.getInstance().start();

		String collectorClasses = conf.getProperty(PROPKEY_collectorClasses, DEFAULT_collectorClasses);
		if (StringUtil.isNullOrBlank(collectorClasses))
			throw new Exception("No collectors are configured. Config: " + PROPKEY_collectorClasses + " = sek.ase.auditor.collectors.SybAuditCollector, sek.ase.auditor.collectors.SybStmntCollector");

		// For example, "a.B, c.D" is split on commas and each name is trimmed. Each class needs a
		// no-argument constructor; a missing class or one that is not a SybAbstractCollector
		// throws here, and main exits with status 1.
		for (String className : collectorClasses.split(","))
		{
			SybAbstractCollector collector = (SybAbstractCollector) Class.forName(className.trim()).getDeclaredConstructor().newInstance();
			collector.init(conf);
			_collectors.add(collector);
		}
		// All collectors are inited before any starts, so a failing init in any of them ends the
		// service before sampling begins.
		for (SybAbstractCollector collector : _collectors)
			collector.start();

		_logger.info(Version.getAppName() + " is running, with " + _collectors.size() + " collector(s).");
	}

	/** Stops the collectors, then the writer queue and its writers. */
	public void stop()
	{
		_logger.info("Stopping " + Version.getAppName() + "...");
		// Collectors stop in the order they were configured, before the writer queue stops.
		for (SybAbstractCollector collector : _collectors)
			collector.stop();

		WriterQueueHandler.getInstance().stop();
		_logger.info(Version.getAppName() + " has stopped.");
	}
}
