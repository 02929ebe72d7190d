/*
 * Holds the plug-in's translatable UI strings. When the class is first used,
 * NLS.initializeMessages reads the properties bundle named by BUNDLE_NAME and picks the best
 * locale variant. It then assigns each value to the public static String field whose name equals
 * the key. Callers read the fields directly as ready text; the offline-analysis job reads its
 * dialog title and messages from here.
 */
package com.selnelor.proc;

import org.eclipse.osgi.util.NLS;

/**
 * Messages.
 */
public class Messages extends NLS {
	/**
	 * <p>
	 * HiProc constants.
	 * </p>
	 */
	private static final String BUNDLE_NAME = "com.selnelor.proc.messages"; //$NON-NLS-1$
	/**
	 * Each field name must exactly match a key in the properties file; if a field is renamed
	 * without its key, the field gets the NLS missing-message text.
	 */
	public static String Constants_0;
	public static String Constants_1;
	public static String Constants_2;
	/**
	 * Keys in the file that match no field here are not used by this class.
	 */
	public static String Constants_4;
	public static String Constants_5;
	/**
	 * <p>
	 * DebugView constants.
	 * </p>
	 */
	public static String DebuggerView_1;
	public static String DebuggerView_2;
	public static String DebuggerView_3;
	public static String DebuggerView_4;

	/**
	 * <p>
	 * DebugLevel constants.
	 * </p>
	 */
	public static String DebugLevel_0;
	/**
	 * The declaration order of the DebugLevel fields does not matter, because each field is bound
	 * by exact name.
	 */
	public static String DebugLevel_1;
	public static String DebugLevel_10;
	public static String DebugLevel_11;
	public static String DebugLevel_12;
	public static String DebugLevel_13;
	public static String DebugLevel_14;
	public static String DebugLevel_15;
	public static String DebugLevel_16;
	public static String DebugLevel_17;
	public static String DebugLevel_18;
	public static String DebugLevel_19;
	public static String DebugLevel_2;
	public static String DebugLevel_20;
	public static String DebugLevel_21;
	public static String DebugLevel_22;
	public static String DebugLevel_23;
	public static String DebugLevel_24;
	public static String DebugLevel_25;
	public static String DebugLevel_26;
	public static String DebugLevel_27;
	public static String DebugLevel_28;
	public static String DebugLevel_29;
	public static String DebugLevel_3;
	public static String DebugLevel_30;
	public static String DebugLevel_31;
	public static String DebugLevel_4;
	public static String DebugLevel_5;
	public static String DebugLevel_6;
	public static String DebugLevel_7;
	public static String DebugLevel_8;
	public static String DebugLevel_9;
	/**
	 * <p>
	 * DebugStarter constants.
	 * </p>
	 */
	public static String DebugStarter_1;
	/**
	 * Fields must stay public, static and non-final, because NLS assigns them by reflection while
	 * the class is initialized.
	 */
	public static String DebugStarter_2;
	public static String DebugStarter_3;
	public static String DebugStarter_4;
	public static String DebugStarter_5;
	/**
	 * <p>
	 * FileUtils constants.
	 * </p>
	 */
	public static String FileUtils_3;
	public static String FileUtils_7;
	/**
	 * <p>
	 * HelpAction constants.
	 * </p>
	 */
	public static String HelpAction_0;
	public static String HelpAction_1;
	/**
	 * IPSettingGroup_0 and the fields after it fall under the HelpAction heading, but like every
	 * field here they are bound by key name alone.
	 */
	public static String IPSettingGroup_0;
	/**
	 * <p>
	 * LevelSettingGroup constants.
	 * </p>
	 */
	public static String LevelSettingGroup_0;
	public static String LevelSettingGroup_1;
	public static String UDPClientReadThread_0;
	public static String UpdateModuleName_updateError;
	public static String UserSettingUtils_0;
	public static String UserSettingUtils_1;
	public static String UserSettingUtils_3;
	public static String UserSettingUtils_selectMessageType;
	public static String UserSettingUtils_selectCutStreamType;
	public static String UserSettingUtils_setAutoRefreshTime;
	/**
	 * Keys need not follow the Class_n pattern; a plain word such as Second works the same way.
	 */
	public static String Second;

	/**
	 * <p>
	 * Log constants.
	 * </p>
	 */
	public static String Search;
	public static String TipDebugInfoSave;
	public static String TipDebugInfoBeyond;
	public static String TipDebugInfoSaveTo;
	public static String TipDebugInfoNum;
	public static String TipLabelIni;
	public static String TipDebugDialog;
	public static String CloseDebuggerOnRun;
	public static String Save_Success;
	public static String Information;
	public static String Warning;
	/**
	 * Values are stored exactly as written in the file; any {0}-style placeholders are filled only
	 * if a caller passes the text to NLS.bind.
	 */
	public static String Please_open_telnet;

	/**
	 * <p>
	 * RecordingStream constants.
	 * </P>
	 */
	public static String RecordingStreamDialog_LABEL_FILE;
	public static String RecordingStreamDialog_LABEL_BROWSE;
	public static String RecordingStreamDialog_Set_Stream;
	public static String Please_Stop_Before_Close;
	public static String Recording_Stream;
	public static String Please_click_stop;
	public static String TSCanNotSameTime;
	public static String FixedLengthRecords;
	public static String LoopRecording;
	public static String SettingRecordTime;
	public static String SettingCycles;
	public static String PleaseSettingSavePath;
	public static String BrowseFolder;
	public static String saveAs;
	public static String openFile;

	/**
	 * <p>
	 * RecordingGrab constants.
	 * </P>
	 */
	public static String SetGrabCycle;
	public static String EnterGrabRecord;
	public static String PleaseSetFilePath;
	public static String SettingTrack;
	public static String SettingTrackAndSound;
	public static String SettingPortID;
	public static String SettingWindowID;
	public static String CycleNotEmpty;
	public static String PleaseEnterNumbers;
	public static String PleaseEnterIntNumbers;

	/**
	 * Short labels are read by reference like every other field, so a change to the properties
	 * value shows up everywhere they are used.
	 */
	public static String Run;
	public static String Stop;
	public static String Clear;
	/**
	 * <p>
	 * Action constants.
	 * </p>
	 */
	public static String SelectSound;
	public static String SelectVPSS;
	public static String SelectWindow;
	public static String SelectTrack;

	public static String SetRefreshCycle;
	/**
	 * <p>
	 * offline analysis constants.
	 * </p>
	 */
	public static String OfflineAnalysis;
	public static String Offline;
	public static String NotFoundMspDebug;
	public static String PerferenceSetMspDebugPath;
	public static String PerferencePath;
	public static String PerferenceExamplePath;
	public static String OutTSCanNotSameTime;
	public static String InTSCanNotSameTime;
	public static String Please_stop_debugInfo;
	public static String Please_stop_procInfo;
	/**
	 * <p>
	 * BVT constants.
	 * </p>
	 */
	public static String Bvt_Aenc_Aec;
	public static String Bvt_Ai_Aec;
	public static String Bvt_Being_recorded;
	/**
	 * A key missing from a locale-specific variant of the file falls back to the value in the base
	 * file.
	 */
	public static String Bvt_FileSize_Minimum;
	public static String Bvt_FileSize_Maximum;
	public static String Bvt_FileSize_Null;
	public static String Bvt_FileSize_Value;

	/**
	 * <p>
	 * MPL view constants.
	 * </p>
	 */
	public static String DebuggerSelectViewLevel;
	public static String DebuggerSelectViewBindingRelationship;
	public static String DebuggerSelectViewModule;
	public static String DebuggerSelectObtainBindingRelationship;
	public static String DebuggerSelectNotObtainBR;
	public static String DebuggerSelectStop;
	public static String DebuggerListViewIndicator;
	public static String DebuggerListViewNumberofErrors;
	public static String DebuggerListViewAlarmInformation;
	public static String DebuggerListViewMOD;
	public static String DebuggerListViewLatestError;
	public static String DebuggerListViewHistoricalErrors;
	public static String DebuggerListViewRemarks;
	public static String DebuggerListViewPleanOBR;
	public static String DebuggerListViewSelectOBR;
	public static String DebuggerListViewSelectModule;
	public static String DebuggerNotFileConfig;
	public static String DebuggerConfigurationfilefailed;
	public static String DebuggerTitle;
	public static String DebuggerBtnRefresh;
	public static String DebuggerBtnClose;
	public static String DebuggerListViewSelect;

	/**
	 * Runner shows this text when the build job ends with a non-OK status, and OfflineAnalysisEnd
	 * when it ends OK.
	 */
	public static String OfflineAnalysisFileError;
	public static String OfflineAnalysisEnd;
	public static String Offlinediagnostics;
	/**
	 * <p>
	 * Connect TELNET to the client.
	 * </p>
	 */
	public static String ConnectingAction_Telnet_Timeout;
	public static String ConnectingAction_Failed_to_Connect_Telnet;

	/**
	 * <P>
	 * MPL binding view constants.
	 * </P>
	 */
	public static String DebuggerSelectModuleStop;

	/* time line binding view */
	public static String TIMEPROPERTY;
	public static String TIMEVALUE;
	
	/**
	 * timeline
	 */
	public static String FILEDELETEFAILED;
	/**
	 * Upper-case field names are matched case-sensitively, so the keys in the file must use the
	 * same case.
	 */
	public static String RECORDINGLOGMPP;
	public static String STOPRECORDINGLOGMPP;
	public static String SAVE;
	public static String TIMELINETITLE;
	public static String TIMELINTNOTSTART;
	
	
	public static String BINDINGDIAGRAM;
	public static String MODSELECT;
	public static String UPDATEBIND;
	public static String PleaseEnterIntMinNumbers;
	/**
	 * DDRINFO 
	 */
	public static String DDRCONFIGERROR;
	public static String RESULTSAVE;
	
	/**
	 * PAGE
	 */
	
	public static String PAGEHOME;
	public static String PAGEPREVIOUS;
	public static String PAGENEXT;
	public static String PAGELAST;
	
	/**
	 * timeline_offline
	 */
	public static String Historicalinformation;
	public static String Settimeaxisparameter;
	public static String Interfacedisplaytime;
	public static String Canonlychoose;
	public static String Minimumchoose;
	public static String Selecttimechart;
	public static String FileNotExist;
	public static String USEOFFLINEAXIS;
	public static String FileNotVALID;
	
	/**
	 * LogMpp
	 */
	public static String PLEASESETPARAMETERS;
	/**
	 * OFFLINEFILENOTVALID and FileNotVALID are separate keys, so each must be present in the file
	 * to get its own text.
	 */
	public static String OFFLINEFILENOTVALID;
	public static String FileNExist;
	
	
	
	static {
		// Runs once, on the class's first use, so reading any field triggers loading. A key that
		// cannot be found leaves its field with the NLS missing-message text instead of causing an
		// exception.
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}
}
