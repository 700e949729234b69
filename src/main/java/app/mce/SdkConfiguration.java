/*
 * Holds the SDK's settings as one mutable object whose defaults come from field initialisers; only
 * the app key must be given, in the constructor. Location and database settings live in nested
 * objects that are created eagerly and handed out by reference, so they are changed through their
 * getters. Some setters clamp values to a floor while others store any value. The Millis getters
 * turn stored minutes or seconds into milliseconds with long arithmetic. MediaManager.initialize
 * reads the image cache flags and capacities.
 */
package app.mce;

import app.database.sqlite.SqliteDatabaseFactory;
import app.net.Logger;
import encryption.DataEncryptionProvider;
import keygen.DatabaseKeyGenerator;

public final class SdkConfiguration
{
	/**
	 * Push channel choice; messagingService holds fcm by default.
	 */
	public enum MessagingService
	{
		fcm, custom
	}

	/**
	 * Server address used when setBaseUrl is never called; it is stored and returned unchanged.
	 */
	private String                                 baseUrl                          = "https://api.example";
	/**
	 * Assigned only in the constructor and has no setter, so it stays fixed for the object's life.
	 */
	private String                                 appKey                           = null;
	/**
	 * invalidateExistingUser and autoReinitialize are plain flags, defaulting to false and true,
	 * set and read without checks.
	 */
	private boolean                                invalidateExistingUser           = false;
	private boolean                                autoReinitialize                 = true;
	private MessagingService                       messagingService                 = MessagingService.fcm;
	private boolean                                sessionsEnabled                  = true;
	/**
	 * Minutes: getSessionTimeoutMillis turns the default 20 into 1,200,000 ms.
	 */
	private int                                    sessionTimeout                   = 20;
	/**
	 * Also minutes: getMetricTimeIntervalMillis turns the default 3 into 180,000 ms.
	 */
	private int                                    metricTimeInterval               = 3;
	private boolean                                groupNotificationsByAttribution  = false;

	/**
	 * The default level is error; setLogLevel stores whatever it receives, null included.
	 */
	private Logger.LogLevel                        logLevel                         = Logger.LogLevel.error;
	private boolean                                logFile                          = false;
	/**
	 * logIterations and logIterationDurationInHours are stored by their setters as given, with no
	 * bounds.
	 */
	private int                                    logIterations                    = 1;
	private int                                    logIterationDurationInHours      = 0;
	/**
	 * The setter raises anything below 1 to 1; the default is 10.
	 */
	private int                                    logBufferSize                    = 10;

	/**
	 * Both cache flags default to true; MediaManager.initialize adds a cache level only for each
	 * flag that is set.
	 */
	private boolean                                useInMemoryImageCache            = true;
	private boolean                                useFileImageCache                = true;
	/**
	 * Capacities in megabytes. MediaManager.initialize converts them to bytes, using int
	 * multiplication for memory and long multiplication for file.
	 */
	private int                                    inMemoryImageCacheCapacityInMB   = 20;
	private int                                    fileImageCacheCapacityInMB       = 100;

	/**
	 * Stored and returned as given; the setter applies no bounds.
	 */
	private long logRotationInterval = 60;

	private boolean                     analyticsEnabled            = true;

	/**
	 * Both nested objects are built here and have no setters, so each configuration keeps the same
	 * instances for its lifetime.
	 */
	private LocationConfiguration       locationConfiguration    = new LocationConfiguration();
	private DatabaseConfiguration		databaseConfiguration	 = new DatabaseConfiguration();

	/**
	 * Every other field starts at its initializer value; a null appKey is stored as is.
	 */
	public SdkConfiguration(String appKey)
	{
		this.appKey = appKey;
	}

	public String getAppKey()
	{
		return appKey;
	}

	public String getBaseUrl()
	{
		return baseUrl;
	}
	
	/**
	 * Returns the live object, not a copy, so changes made through it show up in this
	 * configuration.
	 */
	public DatabaseConfiguration getDatabaseConfiguration()
	{
		return databaseConfiguration;
	}

	public int getFileImageCacheCapacityInMB()
	{
		return fileImageCacheCapacityInMB;
	}

	public int getInMemoryImageCacheCapacityInMB()
	{
		return inMemoryImageCacheCapacityInMB;
	}

	public LocationConfiguration getLocationConfiguration()
	{
		return locationConfiguration;
	}

	public int getLogBufferSize()
	{
		return logBufferSize;
	}

	public int getLogIterationDurationInHours()
	{
		return logIterationDurationInHours;
	}

	public int getLogIterations()
	{
		return logIterations;
	}

	public Logger.LogLevel getLogLevel()
	{
		return logLevel;
	}

	public long getLogRotationInterval()
	{
		return logRotationInterval;
	}

	public MessagingService getMessagingService()
	{
		return messagingService;
	}

	public int getMetricTimeInterval()
	{
		return metricTimeInterval;
	}

	public long getMetricTimeIntervalMillis()
	{
		// The cast comes before the multiplication so the product is computed as long: 3 × 60 ×
		// 1000 = 180,000.
		return ((long)metricTimeInterval) * 60 * 1000;
	}

	public int getSessionTimeout()
	{
		return sessionTimeout;
	}

	/**
	 * Example: 20 minutes gives 20 × 60 × 1000 = 1,200,000 ms; the setter lets zero or negative
	 * timeouts through unchanged.
	 */
	public long getSessionTimeoutMillis()
	{
		// has to be millisec from min
		return ((long)sessionTimeout) * 60 * 1000;
	}

	public boolean isAnalyticsEnabled()
	{
		return analyticsEnabled;
	}

	public boolean isAutoReinitialize()
	{
		return autoReinitialize;
	}

	public boolean isGroupNotificationsByAttribution()
	{
		return groupNotificationsByAttribution;
	}

	public boolean isInvalidateExistingUser()
	{
		return invalidateExistingUser;
	}

	public boolean isLogFile()
	{
		return logFile;
	}

	public boolean isSessionsEnabled()
	{
		return sessionsEnabled;
	}

	public boolean isUseFileImageCache()
	{
		return useFileImageCache;
	}

	public boolean isUseInMemoryImageCache()
	{
		return useInMemoryImageCache;
	}

	public void setAnalyticsEnabled(boolean analyticsEnabled)
	{
		this.analyticsEnabled = analyticsEnabled;
	}

	public void setAutoReinitialize(boolean autoReinitialize)
	{
		this.autoReinitialize = autoReinitialize;
	}

	/**
	 * Accepts any string, including null, without validation.
	 */
	public void setBaseUrl(String baseUrl)
	{
		this.baseUrl = baseUrl;
	}

	/**
	 * No bounds here; the value reaches MediaManager.initialize unchanged.
	 */
	public void setFileImageCacheCapacityInMB(int fileImageCacheCapacityInMB)
	{
		this.fileImageCacheCapacityInMB = fileImageCacheCapacityInMB;
	}

	public void setGroupNotificationsByAttribution(boolean groupNotificationsByAttribution)
	{
		this.groupNotificationsByAttribution = groupNotificationsByAttribution;
	}

	public void setInMemoryImageCacheCapacityInMB(int inMemoryImageCacheCapacityInMB)
	{
		this.inMemoryImageCacheCapacityInMB = inMemoryImageCacheCapacityInMB;
	}

	public void setInvalidateExistingUser(boolean invalidateExistingUser)
	{
		this.invalidateExistingUser = invalidateExistingUser;
	}

	public void setLogBufferSize(int logBufferSize)
	{
		// Clamped: 0 or -5 becomes 1, and 25 stays 25.
		this.logBufferSize = Math.max(1, logBufferSize);
	}

	public void setLogFile(boolean logFile)
	{
		this.logFile = logFile;
	}

	public void setLogIterationDurationInHours(int logIterationDurationInHours)
	{
		this.logIterationDurationInHours = logIterationDurationInHours;
	}

	public void setLogIterations(int logIterations)
	{
		this.logIterations = logIterations;
	}

	public void setLogLevel(Logger.LogLevel logLevel)
	{
		this.logLevel = logLevel;
	}

	public void setLogRotationInterval(long logRotationInterval)
	{
		this.logRotationInterval = logRotationInterval;
	}

	public void setMessagingService(MessagingService messagingService)
	{
		this.messagingService = messagingService;
	}

	/**
	 * Minutes, with no bound; getMetricTimeIntervalMillis does the conversion.
	 */
	public void setMetricTimeInterval(int metricTimeInterval)
	{
		this.metricTimeInterval = metricTimeInterval;
	}

	/**
	 * No lower bound here, unlike setLogBufferSize; the value is kept as given.
	 */
	public void setSessionTimeout(int sessionTimeout)
	{
		this.sessionTimeout = sessionTimeout;
	}

	public void setSessionsEnabled(boolean sessionsEnabled)
	{
		this.sessionsEnabled = sessionsEnabled;
	}

	public void setUseFileImageCache(boolean useFileImageCache)
	{
		this.useFileImageCache = useFileImageCache;
	}

	public void setUseInMemoryImageCache(boolean useInMemoryImageCache)
	{
		this.useInMemoryImageCache = useInMemoryImageCache;
	}



	/**
	 * Builds a one-line dump of the settings, with nested objects shown through their own
	 * toString; the app key is included.
	 */
	@Override
	public String toString()
	{
		return "MceSdkConfiguration{" +
				"baseUrl='" + baseUrl + '\'' +
				", appKey='" + appKey + '\'' +
				", invalidateExistingUser=" + invalidateExistingUser +
				", autoReinitialize=" + autoReinitialize +
				", messagingService=" + messagingService +
				", sessionsEnabled=" + sessionsEnabled +
				", sessionTimeout=" + sessionTimeout +
				", metricTimeInterval=" + metricTimeInterval +
				", groupNotificationsByAttribution=" + groupNotificationsByAttribution +
				", logLevel=" + logLevel +
				", logFile=" + logFile +
				", logIterations=" + logIterations +
				", logIterationDurationInHours=" + logIterationDurationInHours +
				", logBufferSize=" + logBufferSize +
				", useInMemoryImageCache=" + useInMemoryImageCache +
				", useFileImageCache=" + useFileImageCache +
				", inMemoryImageCacheCapacityInMB=" + inMemoryImageCacheCapacityInMB +
				", fileImageCacheCapacityInMB=" + fileImageCacheCapacityInMB +
				", locationConfiguration=" + locationConfiguration +
				", invalidateExistingUser=" + invalidateExistingUser +
				", databaseConfiguration=" + databaseConfiguration +
				'}';
	}


	/**
	 * Groups the three location setting objects, each created once and returned by reference.
	 */
	public static final class LocationConfiguration
	{
		/**
		 * Created in the field initialisers and never replaced, since there are no setters.
		 */
		private SyncConfiguration		syncConfiguration		= new SyncConfiguration();
		private IBeaconConfiguration	iBeaconConfiguration	= new IBeaconConfiguration();
		private RequestConfiguration	requestConfiguration	= new RequestConfiguration();
		
		/**
		 * Hands back the shared instance so callers can adjust it in place.
		 */
		public RequestConfiguration getRequestConfiguration()
		{
			return requestConfiguration;
		}

		public SyncConfiguration getSyncConfiguration()
		{
			return syncConfiguration;
		}

		public IBeaconConfiguration getIBeaconConfiguration()
		{
			return iBeaconConfiguration;
		}

		@Override
		public String toString()
		{
			return "LocationConfiguration{" + "requestConfiguration=" + requestConfiguration + "syncConfiguration=" + syncConfiguration + ", iBeaconConfiguration=" + iBeaconConfiguration + '}';
		}

		/**
		 * Beacon scanning settings. uuid starts as null, and the four scan values (defaults 5, 30,
		 * 30 and 300) are never set below 1.
		 */
		public static final class IBeaconConfiguration
		{
			private String uuid = null;
			
			private int beaconForegroundScanDuration = 5;
			private int beaconForegroundScanInterval = 30;
			private int beaconBackgroundScanDuration = 30;
			private int beaconBackgroundScanInterval = 300;
			
			public int getBeaconBackgroundScanDuration()
			{
				return beaconBackgroundScanDuration;
			}
			public int getBeaconBackgroundScanInterval()
			{
				return beaconBackgroundScanInterval;
			}
			public int getBeaconForegroundScanDuration()
			{
				return beaconForegroundScanDuration;
			}
			public int getBeaconForegroundScanInterval()
			{
				return beaconForegroundScanInterval;
			}
			public String getUuid()
			{
				return uuid;
			}

			public void setBeaconBackgroundScanDuration(int beaconBackgroundScanDuration)
			{
				// Clamped to at least 1: 0 gives 1, 45 stays 45.
				this.beaconBackgroundScanDuration = Math.max(1, beaconBackgroundScanDuration);
			}
			public void setBeaconBackgroundScanInterval(int beaconBackgroundScanInterval)
			{
				this.beaconBackgroundScanInterval = Math.max(1, beaconBackgroundScanInterval);
			}
			public void setBeaconForegroundScanDuration(int beaconForegroundScanDuration)
			{
				this.beaconForegroundScanDuration = Math.max(1, beaconForegroundScanDuration);
			}
			public void setBeaconForegroundScanInterval(int beaconForegroundScanInterval)
			{
				this.beaconForegroundScanInterval = Math.max(1, beaconForegroundScanInterval);
			}
			/**
			 * Stored as given, null included.
			 */
			public void setUuid(String uuid)
			{
				this.uuid = uuid;
			}

			@Override
			public String toString()
			{
				// uuid is quoted, so a null one prints as 'null' inside quotes.
				return "IBeaconConfiguration{" +
						"uuid='" + uuid + '\'' +
						", beaconForegroundScanDuration=" + beaconForegroundScanDuration +
						", beaconForegroundScanInterval=" + beaconForegroundScanInterval +
						", beaconBackgroundScanDuration=" + beaconBackgroundScanDuration +
						", beaconBackgroundScanInterval=" + beaconBackgroundScanInterval +
						'}';
			}
		}

		/**
		 * Location sync settings. The setters enforce a floor of 300 for syncInterval, 100 for
		 * syncRadius and 1 for each of the rest.
		 */
		public static final class SyncConfiguration
		{
			// in sec
			private int		syncInterval			= 60 * 15;
			/**
			 * Defaults to 100,000; setSyncRadius keeps it at 100 or more.
			 */
			private int		syncRadius				= 100 * 1000;
			private int		locationSearchRadius	= 2000;
			// in seconds
			private int		locationResponsiveness	= 5 * 60;
			/**
			 * Min and max are each clamped to at least 1 on their own; neither setter compares one
			 * with the other.
			 */
			private int		minLocationsForSearch	= 1;
			private int		maxLocationsForSearch	= 10;
			
			public int getLocationResponsiveness()
			{
				return locationResponsiveness;
			}

			public long getLocationResponsivenessMillis()
			{
				// The 1000L literal makes this a long multiplication: the default 300 s gives
				// 300,000 ms.
				return locationResponsiveness * 1000L;
			}

			public int getLocationSearchRadius()
			{
				return locationSearchRadius;
			}

			public int getMaxLocationsForSearch()
			{
				return maxLocationsForSearch;
			}

			public int getMinLocationsForSearch()
			{
				return minLocationsForSearch;
			}

			public int getSyncInterval()
			{
				return syncInterval;
			}

			public long getSyncIntervalMillis()
			{
				// The default 900 s (15 × 60) gives 900,000 ms.
				return syncInterval * 1000L;
			}

			public int getSyncRadius()
			{
				return syncRadius;
			}

			/**
			 * Floor of 1: 0 gives 1.
			 */
			public void setLocationResponsiveness(int locationResponsiveness)
			{
				this.locationResponsiveness = Math.max(1, locationResponsiveness);
			}

			public void setLocationSearchRadius(int locationSearchRadius)
			{
				this.locationSearchRadius = Math.max(1, locationSearchRadius);
			}

			public void setMaxLocationsForSearch(int maxLocationsForSearch)
			{
				this.maxLocationsForSearch = Math.max(1, maxLocationsForSearch);
			}

			public void setMinLocationsForSearch(int minLocationsForSearch)
			{
				this.minLocationsForSearch = Math.max(1, minLocationsForSearch);
			}

			public void setSyncInterval(int syncInterval)
			{
				// Floor of 300 seconds: 60 gives 300, and 1200 stays 1200.
				this.syncInterval = Math.max(5 * 60, syncInterval);
			}

			public void setSyncRadius(int syncRadius)
			{
				this.syncRadius = Math.max(100, syncRadius);
			}

			@Override
			public String toString()
			{
				return "SyncConfiguration{" + "syncInterval=" + syncInterval + ", syncRadius=" + syncRadius + ", locationSearchRadius=" + locationSearchRadius + ", locationResponsiveness=" + locationResponsiveness + ", minLocationsForSearch=" + minLocationsForSearch
						+ ", maxLocationsForSearch=" + maxLocationsForSearch + '}';
			}
		}

		/**
		 * Location request settings, stored as given with no bounds checks. Defaults are interval
		 * 5000, fastestInterval 1000, smallestDisplacement 100 and priority -1.
		 */
		public static final class RequestConfiguration
		{
			/**
			 * Both intervals are longs; once the setters run, nothing keeps fastestInterval at or
			 * below interval.
			 */
			private long	interval		= 5000L;
			private long	fastestInterval	= 1000L;
			private int		smallestDisplacement	= 100;
			private int		priority				= -1;

			public long getFastestInterval()
			{
				return fastestInterval;
			}
			public long getInterval()
			{
				return interval;
			}
			public int getPriority()
			{
				return priority;
			}
			public int getSmallestDisplacement()
			{
				return smallestDisplacement;
			}
			public void setFastestInterval(long fastestInterval)
			{
				this.fastestInterval = fastestInterval;
			}
			public void setInterval(long interval)
			{
				this.interval = interval;
			}
			/**
			 * Any int is accepted, including the default -1.
			 */
			public void setPriority(int priority)
			{
				this.priority = priority;
			}
			public void setSmallestDisplacement(int smallestDisplacement)
			{
				this.smallestDisplacement = smallestDisplacement;
			}
			@Override
			public String toString()
			{
				return "RequestConfiguration{" + "interval=" + interval + ", fastestInterval=" + fastestInterval + ", smallestDisplacement=" + smallestDisplacement + ", priority=" + priority + '}';
			}
		}
	}
	
	/**
	 * Database settings, kept as fully qualified class names from Class.getName, plus an
	 * encryption flag and a key rotation interval. Nothing here loads or checks those classes.
	 */
	public static class DatabaseConfiguration
	{
		// default to sqlite
		private String databaseImplClassName = SqliteDatabaseFactory.class.getName();

		// false by default
		private boolean encrypted = false;

		// class name of the encryption provider
		private String encryptionProviderClassName = DataEncryptionProvider.class.getName();

		//string for class for the keyGenerator
		private String keyGeneratorClassName = DatabaseKeyGenerator.class.getName();

		//in days
		private int keyRotationIntervalInDays = 30;
		
		/**
		 * Returns the stored name string, which setDatabaseImplClassName may have replaced with
		 * any text, null included.
		 */
		public String getDatabaseImplClassName()
		{
			return databaseImplClassName;
		}

		public String getEncryptionProviderClassName()
		{
			return encryptionProviderClassName;
		}

		public String getKeyGeneratorClassName()
		{
			return keyGeneratorClassName;
		}

		public int getKeyRotationIntervalInDays()
		{
			return keyRotationIntervalInDays;
		}

		public boolean isEncrypted()
		{
			return encrypted;
		}

		/**
		 * Accepts any string; whether it names a real class is not checked here.
		 */
		public void setDatabaseImplClassName(String databaseImplClassName)
		{
			this.databaseImplClassName = databaseImplClassName;
		}

		/**
		 * Only a flag; setting it does not change the class names above.
		 */
		public void setEncrypted(boolean encrypted)
		{
			this.encrypted = encrypted;
		}

		public void setEncryptionProviderClassName(String encryptionProviderClassName)
		{
			this.encryptionProviderClassName = encryptionProviderClassName;
		}
		public void setKeyGeneratorClassName(String keyGeneratorClassName)
		{
			this.keyGeneratorClassName = keyGeneratorClassName;
		}
		/**
		 * No bound is applied; the default is 30 days.
		 */
		public void setKeyRotationIntervalInDays(int keyRotationIntervalInDays)
		{
			this.keyRotationIntervalInDays = keyRotationIntervalInDays;
		}
		
		@Override
		public String toString()
		{
			return "DatabaseConfiguration{" +
					"databaseImplClassName='" + databaseImplClassName + '\'' +
					", encrypted=" + encrypted +
					", encryptionProviderClassName='" + encryptionProviderClassName + '\'' +
					", keyGeneratorClassName='" + keyGeneratorClassName + '\'' +
					", keyRotationIntervalInDays=" + keyRotationIntervalInDays +
					'}';
		}
	}
}
