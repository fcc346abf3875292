/*
 * Process entry point. main installs a logging error listener, then start resolves the home
 * directory, builds the Environment, configures logging from its conf directory, picks a bootstrap
 * from the -bootseq argument and runs it. The resulting runtime is stored in the singleton
 * instance and published through the volatile ready flag, which getRuntime checks before handing
 * it out. postProcess runs only after ready is set. Any Throwable escaping start makes main print
 * the error and exit with status 1.
 */
package com.cyderel.bootstrap;

import com.cyderel.common.Terminal;
import com.cyderel.common.config.ConfigKeys;

import java.io.FileNotFoundException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.Objects;
import java.util.function.Function;

public final class Cyderel  {

   private static final String BOOTSTRAP_ARG_KEY = "-bootseq";

    /**
     * Set only after runtime is assigned; as a volatile write it makes that runtime visible to any
     * thread that reads ready as true.
     */
    private volatile boolean ready = false;
    private ServerRuntime runtime;
    private Environment environment;

    private static Cyderel INSTANCE;
    public static void main(String[] args) {
        try {
          attachStatusLoggerListener(Terminal.DEFAULT);
          INSTANCE = new Cyderel();
          INSTANCE.start(Terminal.DEFAULT,args);
        }catch(Throwable e) {
           Terminal.DEFAULT.errorPrintln("Failed to start cyderel process; exiting...");
           Terminal.DEFAULT.errorPrint(e);
           System.exit(1);
        }
    }

    static void attachStatusLoggerListener(Terminal terminal) throws StartupException {
        try {
            LogConfigurator.registerErrorListener();

        Terminal.DEFAULT.println("Current working DIR:" + getSystemProperty("user.dir", System::getProperty));
       } catch(Exception e) {
        Terminal.DEFAULT.errorPrintln("Exception caught while attaching status logger");
        throw new StartupException("Failed to attach logger listener");
       }
    }

    /**
     * Lookup order: CYDEREL_HOME environment variable, then the system property, then the working
     * directory. Only the working-directory fallback is written back as a system property.
     */
    private Path setCyderelHomeDir(Terminal terminal) throws StartupException {

       String homeDir = getSystemProperty(ConfigKeys.PROP_CYDEREL_HOME, System::getenv);
       if(isBlank(homeDir)) homeDir = getSystemProperty(ConfigKeys.PROP_CYDEREL_HOME, System::getProperty);
                 
      if(!isBlank(homeDir)) return Paths.get(homeDir);

      terminal.println("$CYDEREL_HOME is not set");
      String workingDir = getSystemProperty("user.dir",System::getProperty);

      if(workingDir == null) throw new StartupException("Unable to set $CYDEREL_HOME. Please set it as environment variable or VM argument");

      Path cyderelHome = Paths.get(workingDir);

      if(cyderelHome == null) throw new StartupException("Unable to set $CYDEREL_HOME;possibly installation dir structure is not correct");
      terminal.println("Setting up $CYDEREL_HOME to:"+cyderelHome.toAbsolutePath().toString());

      // Writing the property back means later lookups of the home key through System::getProperty
      // find this path.
      System.setProperty(ConfigKeys.PROP_CYDEREL_HOME,cyderelHome.toAbsolutePath().toString());
      terminal.println("---------------------------------------------------------");
      terminal.println("CYDEREL_HOME:"+getSystemProperty(ConfigKeys.PROP_CYDEREL_HOME,System::getProperty));
      terminal.println("---------------------------------------------------------");

      return cyderelHome;
    }

    private synchronized void start(Terminal terminal, String[] args) throws StartupException {
        try {

            terminal.println("Starting server with args:"+ Arrays.toString(args));

        // Home must be resolved first, because the Environment, and with it the conf directory
        // used for logging, is derived from it.
        Path cyderelHome = setCyderelHomeDir(terminal);

        // now setup environment(specifically to initialize logger)
        environment  = new Environment(cyderelHome);
        configureLogger(environment,terminal);
        
        BaseBootstrap bootstrap = getBootstrapInstance(terminal, args);
        terminal.println("Using bootstrap sequence:" + bootstrap.getClass().getSimpleName());
        // ready is set only if bootstrap returns; a StartupException leaves it false and
        // propagates to main.
        runtime = bootstrap.bootstrap(environment,terminal, args);
        ready = true;
        bootstrap.postProcess();  

     terminal.println("Cyderel process has STARTED!!!");

        }catch(LoggerException e) {
         terminal.errorPrintln("System could not setup logging system");
         terminal.errorPrint(e);
        }
    }

    private BaseBootstrap getBootstrapInstance(Terminal terminal, String[] args) {
         if (args != null && args.length > 0) {
             for (int i = 0; i < args.length; i++) {
                 // The key matches case-insensitively and needs a following value: args {"-port",
                 // "80", "-BOOTSEQ", "HTTP"} stop at i=2 and read args[3], giving HttpBootstrap. A
                 // trailing "-bootseq" with nothing after it is ignored, and the loop ends in the
                 // ServerBootstrap default.
                 if (args[i] != null && args[i].equalsIgnoreCase(BOOTSTRAP_ARG_KEY) && i + 1 < args.length) {
                     String val = args[i + 1];
                    // An unknown value throws IllegalArgumentException, which is not a
                    // LoggerException, so it escapes start and main exits with status 1.
                    BaseBootstrap.Sequence seq = BaseBootstrap.Sequence.from(val);
                     switch (seq) {
                         case HTTP:
                             return new HttpBootstrap();
                         case CLUSTER:
                             return new ClusterBootstrap();
                         case EXPERIMENTAL:
                             return new ExperimentalBootstrap();
                         default:
                             return new ServerBootstrap();
                     }
                 }
             }
         }
         return new ServerBootstrap();
     }


    private static String getSystemProperty(String key, Function<String, String> func) {
        Objects.requireNonNull(key, "key can not be null or empty");

        String value = null;
        // With a security manager installed, the lookup runs inside doPrivileged, so only this
        // class's permissions are checked, not those of every caller on the stack.
        if (System.getSecurityManager() == null) {
            value = func.apply(key);
        } else {
            value = AccessController.doPrivileged(new PrivilegedAction<String>() {
                @Override
                public String run() {
                    return func.apply(key);
                }
            });
        }
        return value;
     }

    /**
     * True for null, empty or whitespace-only text: for example "  " is blank, while " a" stops at
     * 'a' and is not.
     */
    private static boolean isBlank(String s) {
					int strLen;
					if (s == null || (strLen = s.length()) == 0) {
						return true;
					}
					for (int i = 0; i < strLen; i++) {
						if (Character.isWhitespace(s.charAt(i)) == false) {
							return false;
						}
					}
					return true;
				}

    private final void configureLogger(Environment env, Terminal terminal) throws LoggerException {
                    try {
                        terminal.println("Conf dir location:"+env.getConfDir().toString());
                          // A FileNotFoundException from reading the logging configuration is
                          // rethrown as LoggerException, which start catches.
                          LogConfigurator.configureWithConfig(env.getConfDir(), terminal);
                      } catch(FileNotFoundException e) {
                          terminal.println("Failed to configure logger");
                        throw new LoggerException(e);
                      }                          
    }

    public static ServerRuntime getRuntime() {
        // Throws ServerNotReadyException both before INSTANCE exists and while startup is still
        // running; during postProcess the runtime is already available because ready was set
        // first.
        if(INSTANCE != null && INSTANCE.ready) return INSTANCE.runtime;

        throw new ServerNotReadyException("Server runtime is unavailable; either the startup was not successful or it's still in progress.");
    }

    public static Environment getEnv() {
        return INSTANCE.environment;
    }
}
