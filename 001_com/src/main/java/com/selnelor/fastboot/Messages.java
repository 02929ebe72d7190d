/*
 * Holds the user-visible text for the package as public static String fields that the Eclipse NLS
 * class fills from a properties bundle. On first access to the class, the static initializer
 * passes the bundle base name and this class to NLS.initializeMessages. That call reads the
 * properties for the current locale and assigns each value to the field whose name equals its key.
 * Callers then read a field directly, or pass it to NLS.bind to fill {0}-style slots with
 * arguments. The class keeps no other state and cannot be instantiated.
 */
package com.selnelor.fastboot;

import org.eclipse.osgi.util.NLS;

/**
 * Extending NLS lets callers reach its static helpers, such as bind, through this class name.
 * Loading does not come from the extension; it happens only through the explicit
 * initializeMessages call in the static block, which names this class so NLS knows which fields to
 * fill.
 */
public class Messages extends NLS {
	/**
	 * Every field here follows the same rule. It must stay public, static and not final, because
	 * NLS only assigns fields with exactly those modifiers and leaves any other field alone. The
	 * field name is the lookup key, matched exactly and case-sensitively, so this field takes its
	 * text from the line that starts MESSAGE_NUMBERFORMAT_EXCEPTION= in the properties file.
	 */
	public static String MESSAGE_NUMBERFORMAT_EXCEPTION;
	public static String MESSAGE_UNKNOWHOST_EXCEPTION;
	public static String IO_EXCEPTION;
	public static String MESSAGE_SERIALSERVER_IP_ERROR;
	public static String msg_File_name_is_too_long_please_use_a_short_name_instead;
	/**
	 * These fields share a prefix, but NLS gives prefixes no meaning; each is an independent key.
	 * Adding another entry of this family means adding a field here and a matching key in the base
	 * properties file. Without that key, the field receives the missing-message placeholder
	 * instead of text.
	 */
	public static String FastbootView_TransferWay;
	public static String FastbootView_TransferWay_Serial;
	public static String FastbootView_TransferWay_Net;
	public static String FastbootView_TransferWay_NetNonNude;
	public static String FastbootView_TransferWay_Usb;
	public static String FastbootView_TransferWay_UsbTransNet;
	public static String FastbootView_TransferWay_Uart2Compress;
	public static String FastbootView_TransferWay_Usb2I2c;
	public static String FastbootView_TransferWay_UsbANDSerial;
	public static String FastbootView_TransferWay_GPT;
	public static String FastbootView_TransferWay_I2cBootrom;
	public static String FastbootView_TransferWay_UsbBootrom;
	public static String FastbootView_TransferWay_UsbNonNude;
	public static String FastbootView_TransferWay_JTAGMV420B03;
	public static String FastbootView_TransferWay_JTAGANDNET;
	public static String FastbootView_TransferWay_JTAG;
	public static String FastbootView_TransferWay_JTAGANDSerial;
	public static String FastbootView_TransferWay_JTAGKEEPTHEPOWERON;
	/**
	 * An empty value in the properties file is still a value. The field then holds an empty
	 * string, not the placeholder, and nothing in this class checks that a message is non-blank.
	 */
	public static String FASTBOOT_MessageDialog_Title;
	/**
	 * Locale-specific files take precedence over the base file key by key. Take a locale with its
	 * own file that lacks this key: the field falls back to the base messages.properties text. The
	 * locale is read once, during class initialization, so changing the default locale later does
	 * not reload these fields.
	 */
	public static String FastbootView_BoardConfig;
	public static String FastbootView_MacAddress;
	public static String FastbootView_TabeMMC;
	public static String FastbootView_TabFastboot;
	public static String FastbootView_TabDdrCheck;
	public static String FastbootView_TabPartition;
	public static String FastbootView_TabCommonPartition;
	public static String FastbootView_TabAddress;
	public static String FastbootView_TabMerge;
	public static String FastbootView_TabCheckSum;
	public static String FastbootView_DdrBurn;
	public static String FastbootView_TabBoard;
	public static String FastbootView_IPAddress;
	public static String FastbootView_SubnetMask;
	public static String FastbootView_Gateway;
	public static String FastbootView_ImportantNotes;
	public static String FastbootView_Reload;
	public static String FastbootView_ServerIP;
	public static String FastbootView_SerialPort;
	public static String FastbootView_LocalPCConfig;
	public static String FastbootView_PcAndBoradConfig;
	/**
	 * Field order has no effect on loading, because NLS matches by name. Fields can be moved or
	 * regrouped without changing any value they receive.
	 */
	public static String AddressComposite_Address;
	public static String AddressComposite_Length;
	/**
	 * Each field is written once during class initialization. The JVM runs the static block under
	 * its class-initialization lock, so another thread that reads a field sees the loaded value,
	 * not null.
	 */
	public static String UploadOptionDialog_MessageToSelectTheDataType;
	public static String UploadOptionDialog_Title;
	public static String BadCheckTab_Title;
	public static String BadCheckComposite_CheckButton_Text;
	public static String BadCheckComposite_EraseButton_Text;
	public static String BadCheckComposite_No_Bad_Blocks_Found;
	public static String BadCheckComposite_Nothing_to_display;
	public static String BadCheckComposite_BadInfo;
	/**
	 * Browse, save and filter labels are separate keys even where they belong to one dialog. Each
	 * one needs its own properties entry, or it shows the placeholder on its own while the others
	 * display normally.
	 */
	public static String BurnComposite_Browse_Text;
	public static String BurnComposite_Save_Text;
	public static String BurnComposite_Save_Filter_XML;
	public static String BurnComposite_Save_Filter_All;
	public static String BurnComposite_Burn_Message_Failed;
	public static String BurnComposite_Burn_Message_Success;
	public static String BurnComposite_Burn_Text;
	public static String BurnComposite_HiDdrCheck_Text;
	public static String BurnComposite_Erase_Message_Failed;
	public static String BurnComposite_Erase_Message_Success;
	/**
	 * This is a different key from BurnComposite_Burn_Message_Success. Only the properties text
	 * decides whether either value carries {0}-style slots. NLS.bind fills them by index, so a
	 * value with {0} and {1} needs two arguments, and a slot with no matching argument is not
	 * filled with a caller value.
	 */
	public static String BurnComposite_Burn_Message_Success_And_Time;
	public static String BurnComposite_Erase_Text;
	public static String BurnComposite_LABEL_FALSHTYPE;
	public static String BurnComposite_LABEL_FALSHID;
	public static String BurnComposite_LABEL_FILE;
	public static String BurnComposite_Upload_Message_Failed;
	public static String BurnComposite_Upload_Message_Success;
	public static String BurnComposite_Upload_Text;
	/**
	 * Table column captions and their error texts are plain strings here. Nothing in this class
	 * ties a caption to a column position, so reordering these fields does not reorder anything on
	 * screen.
	 */
	public static String PartitionComposite_FileSystemUnsupported;
	public static String PartitionComposite_FlashTypeUnsupported;
	public static String PartitionComposite_LABEL_PARTITION_FILE;
	public static String PartitionComposite_Message_Save_Partition_File_Changes;
	public static String PartitionComposite_Message_Save_Partition_File_Changes_Dialog;
	public static String PartitionComposite_TABLE_COLOMN_ADD;
	public static String PartitionComposite_TABLE_COLOMN_FILE;
	public static String PartitionComposite_TABLE_COLOMN_FILESYSTEM;
	public static String PartitionComposite_TABLE_COLOMN_FLASHTYPE;
	public static String PartitionComposite_TABLE_COLOMN_LENGTH;
	public static String PartitionComposite_TABLE_COLOMN_NAME;
	public static String PartitionComposite_TABLE_COLOMN_SEL;
	public static String PartitionComposite_TABLE_COLOMN_START;
	public static String PartitionComposite_TABLE_COLOMN_JUMP;
	public static String PartitionComposite_InvalidUnit;
	/**
	 * Removing a field that some caller still names stops compilation. Removing only its
	 * properties entry still compiles, and the field then shows the placeholder at run time.
	 * Rename both sides together.
	 */
	public static String EmmcComposite_Create_eMMC_Partition_Table;
	public static String EmmcComposite_LABEL_PartitionFile;
	public static String EmmcComposite_SparseFile_Size;
	public static String EmmcComposite_SparseFile_Over_PartSize;
	public static String EmmcComposite_Capacity_Error;
	/**
	 * Keys that differ only by a suffix, such as this one and the _lastPartition form below it,
	 * are unrelated to NLS. Each resolves on its own, so a translator must supply both.
	 */
	public static String AbstractBurner_messgae_the_partition_address_must_be_greater_than_the_used_size_in_row_;
	public static String AbstractBurner_messgae_the_partition_address_must_be_greater_than_the_used_size_in_row_lastPartition;
	public static String AbstractBurner_msg_serialPort_is_null;
	public static String AbstractBurner_msg_serverIP_is_null;
	public static String AbstractBurner_msg_the_bootFile_size_must_be_less_than_1m;
	public static String AbstractBurner_msg_the_file_can_not_be_a_directory;
	public static String AbstractBurner_msg_the_file_can_not_be_opened_in_row_;
	public static String AbstractBurner_msg_bootFile_invalid_size;
	public static String AbstractBurner_msg_gateway_and_ip_are_same;
	public static String AbstractBurner_msg_gateway_and_serverip_are_same;
	public static String AbstractBurner_msg_boardip_and_serverip_are_same;
	public static String AbstractBurner_msg_gateway_and_ip_are_not_on_the_same_net;
	public static String AbstractBurner_msg_gateway_and_serverip_are_not_on_the_same_net;
	public static String AbstractBurner_msg_boardip_and_serverip_are_not_on_the_same_net;
	public static String AbstractBurner_msg_boardIP_is_null;
	public static String AbstractBurner_msg_subnetMask_is_null;
	public static String AbstractBurner_msg_gateway_is_null;
	public static String AbstractBurner_msg_falshType_is_null;
	public static String AbstractBurner_msg_macAddress_is_null;
	public static String AbstractBurner_msg_macAddress_is_invalid;
	public static String AbstractBurner_msg_bootFile_is_null;
	public static String AbstractBurner_msg_emmc_no_createTable_and_non_partition;
	public static String AbstractBurner_msg_the_file_does_not_exist;
	public static String AbstractBurner_msg_the_file_path_is_empty;
	public static String AbstractBurner_msg_the_file_path_is_empty_in_row_;
	public static String AbstractBurner_msg_the_file_size_must_be_nonzero_in_row_;
	public static String AbstractBurner_msg_the_file_size_must_be_nonzero;
	public static String AbstractBurner_msg_the_partition_address_must_be_nonzero_in_row_;
	/**
	 * The key is matched exactly as written, including the capital L in Less. A properties entry
	 * spelled any other way binds nothing, and this field takes the placeholder.
	 */
	public static String AbstractBurner_msg_the_partition_address_must_be_Less_than_zero_in_row_;
	public static String AbstractBurner_msg_the_partition_length_must_be_nonzero_in_row_;
	public static String AbstractBurner_msg_the_partition_length_must_be_Less_than_zero_in_row_;
	public static String AbstractBurner_msg_the_partition_length_must_be_nonzero_in_row_lastPartitionLength;
	public static String AbstractBurner_msg_the_partition_length_must_be_Less_than_zero_lastPartitionLength;
	public static String AbstractBurner_msg_file_does_not_exist_in_row_;
	public static String AbstractBurner_msg_file_path_does_not_select_in_row_;
	public static String AbstractBurner_msg_file_path_does_not_select;
	public static String AbstractBurner_msg_first_partition_must_greater_file_and_partition_table;
	public static String AbstractBurner_msg_invalid_file_system_in_row_;
	public static String AbstractBurner_msg_invalid_flash_type_in_row_;
	/**
	 * Every identifier character counts in matching, digits and case included. Renaming a field
	 * requires the same change to the key in each locale file, or those locales lose the
	 * translated text.
	 */
	public static String PartitionBurner_msg_invalid_file_path_in_row_;
	public static String PartitionBurner_msg_flash_SPI_and_file_system_Yaffs_can_not_be_selected_at_the_same_time_in_row_;
	public static String PartitionBurner_msg_address_overlap_in_row_;
	public static String PartitionBurner_msg_start_Tftp_server_failed_on_port_69;
	public static String PartitionBurner_msg_start_Tftp_server_on_port_69_is_used;
	public static String PartitionBurner_msg_start_Tftp_server_start;
	public static String PartitionBurner_msg_start_serial_failed_on_port;
	public static String PartitionBurner_msg_invalid_fastboot_fileSystem;
	public static String PartitionBurner_msg_invalid_fastboot_start;
	public static String PartitionBurner_msg_invalid_fastboot_length;
	public static String PartitionBurner_msg_invalid_flash_type;
	public static String PartitionBurner_msg_no_burning_partition;
	public static String PartitionBurner_msg_check_serviceIp;
	public static String PartitionBurner_msg_file_is_yaffs_but_file_system_is_not_in_row_;
	public static String PartitionBurner_msg_file_is_not_yaffs_but_file_system_is_yaffs_in_row_;
	public static String PartitionBurner_msg_failed_to_open_the_file_in_row_;
	public static String PartitionBurner_msg_invalid_partition_size_in_row_;
	public static String PartitionBurner_msg_invalid_fastboot_name;
	public static String PartitionBurner_msg_Length_must_be_NK_times_that_is_should_be_with_unit_K_or_M_in_row_;
	public static String PartitionBurner_msg_Length_must_be_NK_times_that_is_should_be_with_unit_K_or_M_in_row_lastParitionLen;
	/**
	 * Labels for one preference page are grouped by prefix only for the reader. NLS does not
	 * validate that a page uses all of them.
	 */
	public static String FastbootPreferencePage_Debug_Message;
	public static String FastbootPreferencePage_Info_Message;
	public static String FastbootPreferencePage_Is_Debug_On;
	public static String FastbootPreferencePage_Is_UpdateBootargs_On;
	public static String FastbootPreferencePage_Is_SameNetWork_Off;
	public static String FastbootPreferencePage_Is_Dialog_On;
	public static String FastbootPreferencePage_Received_Message;
	public static String FastbootPreferencePage_Warning_Message;
	/**
	 * FASTBOOT_ERROR_Title, FASTBOOT_WARNING_Title and FASTBOOT_CONFIRM_Title live in different
	 * parts of the class. They bind independently, so their distance in the file has no effect.
	 */
	public static String FASTBOOT_ERROR_Title;
	public static String FastbootView_SetupServerIP;
	public static String FastbootView_CollectingServerIPs;
	public static String FastbootView_CheckingIPs;
	public static String FastbootView_UpdateUI;
	public static String FastbootView_PingServerIP;
	/**
	 * Each key must also be a valid Java identifier to have a field. A properties key containing a
	 * space, dot or hyphen can never reach a field in this class.
	 */
	public static String BootargsPreferencePage_SetEnvType;
	public static String BootargsPreferencePage_SetEnvType_Name;
	public static String BootargsPreferencePage_SetEnvType_SetPart;
	public static String BootargsPreferencePage_SetEnvParameters;
	public static String BootargsPreferencePage_SetEnvParameters_ParaItem;
	public static String BootargsPreferencePage_FlashID_Nand;
	public static String BootargsPreferencePage_FlashID_Spi;
	public static String BootargsPreferencePage_FlashID_Emmc;
	public static String BootargsPreferencePage_OpenDialogWhenCheck;
	/**
	 * The numbered Step fields of each prefix are independent keys, and NLS offers no indexed
	 * access. Code reaches EmmcBurner_Step_3 only by that exact name, and a gap in a numbered
	 * series is legal and passes unnoticed at load time.
	 */
	public static String EmmcBurner_Step_1;
	public static String EmmcBurner_Step_2;
	public static String EmmcBurner_Step_3;
	public static String EmmcBurner_Step_4;
	public static String EmmcBurner_Step_5;
	public static String EmmcBurner_Step_6;
	public static String EmmcBurner_Step_7;
	/**
	 * This series is shorter than the EmmcBurner series above. Adding a step means declaring a new
	 * numbered field here and a key for it, because nothing generates fields from the bundle.
	 */
	public static String FastbootBurner_Step_1;
	public static String FastbootBurner_Step_2;
	public static String FastbootBurner_Step_3;
	public static String FastbootBurner_Step_4;
	public static String FastbootBurner_Step_5;
	/**
	 * Three similar texts, one per operation named in the key. Because they are separate keys, a
	 * wording change in one does not carry over to the others.
	 */
	public static String FastbootWorkbenchListener_fastboot_is_running_for_burning_are_you_sure_to_exit;
	public static String FastbootWorkbenchListener_fastboot_is_running_for_erasing_are_you_sure_to_exit;
	public static String FastbootWorkbenchListener_fastboot_is_running_for_uploading_are_you_sure_to_exit;
	public static String PartitionBurner_Step_1;
	public static String PartitionBurner_Step_2;
	public static String PartitionBurner_Step_3;
	public static String PartitionBurner_Step_4;
	public static String PartitionBurner_Step_5;
	public static String PartitionBurner_Step_6;
	public static String PartitionBurner_Step_7;
	/**
	 * Like every series here, this one is bound per name. The count of MergeBurner_Step fields has
	 * to match the keys present, or the extra fields show the placeholder.
	 */
	public static String MergeBurner_Step_1;
	public static String MergeBurner_Step_2;
	public static String MergeBurner_Step_3;
	/**
	 * Long key names cost nothing at run time beyond the one-time match during loading. The full
	 * name must appear unchanged, trailing underscore included, as the key in the properties file.
	 */
	public static String AddressBurner_msg_exception_occurs_while_reading_the_file_please_try_again;
	public static String AddressBurner_msg_file_does_not_exist_or_is_a_directory;
	public static String AddressBurner_msg_invalid_file_for_the_flash_is_SPI_but_the_file_is_a_Yaffs_type_file;
	public static String AddressBurner_msg_please_input_address;
	public static String AddressBurner_msg_please_input_length;
	public static String AddressBurner_msg_input_length_align;
	public static String AddressBurner_msg_please_select_the_file_to_;
	public static String AddressBurner_msg_please_select_the_flash_type;
	public static String AddressBurner_Step_1;
	public static String AddressBurner_Step_2;
	public static String AddressBurner_Step_3;
	public static String AddressBurner_Step_4;
	public static String AddressBurner_Step_5;
	public static String AddressBurner_Step_6;
	public static String AddressBurner_Step_7;
	public static String FASTBOOT_WARNING_Title;
	public static String FASTBOOT_CONFIRM_Title;
	public static String INFO_MESSAGE_CANCEL;
	public static String PartitionComposite_Message_Save_EMMC_Partition_File_Changes;
	public static String PartitionComposite_msg_Make_sure_to_overwrite_partitions;
	public static String PartitionComposite_msg_invalid_partition_file_please_check_the_file;
	public static String PartitionComposite_msg_file_exists_already_whether_to_overwrite_it;
	/**
	 * Fields with the same prefix need not sit next to each other. This AbstractBurner field among
	 * PartitionComposite keys binds the same way as its namesakes above.
	 */
	public static String AbstractBurner_msg_file_exists_please_check_file;
	public static String PartitionComposite_msg_partition_length_should_be_with_unit_KorM_or_1024_times;
	public static String PartitionBurner_msg_the_partition_size_can_not_be_null_in_row_;
	public static String PartitionBurner_msg_partition_Start_should_be_with_unit_KorM_or_NK_times;
	/**
	 * Trailing whitespace after a field declaration has no effect. In the properties file,
	 * however, the format drops leading whitespace of a value but keeps trailing whitespace, so a
	 * stray space there becomes part of the text.
	 */
	public static String PartitionComposite_msg_invalid_CABoot_file_please_check_the_file; 
	public static String PartitionComposite_msg_please_check_one_Partition; 
	public static String PartitionComposite_PartitionInvalidLength_For_PARTITION;
	public static String PartitionComposite_PartitionInvalidLength;
	public static String CheckerBurner_Step_1;
	public static String CheckerBurner_Step_2;
	public static String CheckerBurner_Step_3;
	public static String CheckerBurner_Step_4;
	public static String CheckerBurner_Step_5;
	public static String Recommend;
	public static String PartitionComposite_LABEL_Default_Use_XML_Path;
	public static String EmmcComposite_LABEL_CREATE_IMAGE;
	public static String EmmcComposite_LABEL_CREATE_EmmcOrUfs_IMAGE;
	public static String BurnComposite_Create_Image_Success;
	public static String BurnComposite_Create_Image_Failed;
	public static String PartitionComposite_ButtonCaption_CreateImage;
	/**
	 * The checksum labels are plain strings. Any algorithm name or result formatting is done
	 * outside this class, which only stores text.
	 */
	public static String CheckSumComposite_AlgorithmType;
	public static String CheckSumComposite_CheckSumResult;
	public static String CheckSumComposite_CheckSumFile;
	public static String CheckSumComposite_CheckSumFile_Length_ERROR;
	public static String ConfigDialog_OK;
	public static String ConfigDialog_Cancel;
	public static String ConfigDialog_Delete;
	public static String FastbootView_Load;
	public static String FastbootView_Save;
	public static String FastbootView_Usb2EtherNet;
	public static String PartitionComposite_LABEL_PROGRAMER_FILE;
	public static String AddressComposite_LABEL_PROGRAMER_FILE;
	public static String FastbootComposite_LABEL_PROGRAMER_FILE;
	public static String EmmcComposite_LABEL_PROGRAMER_FILE;
	
	/**
	 * Blank lines between groups are purely visual. NLS treats the class as one flat set of
	 * fields.
	 */
	public static String BurnComposite_Create_Usb_Package_Text;
	public static String BurnComposite_No_Partitions;
	public static String BurnComposite_Create_Usb_Package_Success;
	public static String BurnComposite_Create_Usb_Package_Failed;
	public static String BurnComposite_Usb_Pack_File_IO_Error;
	
	public static String BurnComposite_Emmc_Usb_Pack_Size_Not_Compatible;
	public static String BurnComposite_Emmc_Usb_Pack_Create_Image_Failed;
	public static String BurnComposite_Usb_Pack_Canceled;
	
	public static String AddressBurner_No_Programmer_File;
	public static String EmmcBurner_Insufficient_Partition_Length;
	public static String FastbootView_Unsupported_Device;
	
	/**
	 * The Auto_Bootargs family is bound key by key like the rest. A missing translation for one of
	 * these shows the base text or the placeholder, not an error.
	 */
	public static String BurnComposite_Auto_Bootargs;
	public static String BurnComposite_Auto_Bootargs_Blkdevparts;
	public static String BurnComposite_Auto_Bootargs_PartMustBeNamed;
	public static String BurnComposite_Auto_Bootargs_Import;
	public static String BurnComposite_Auto_Bootargs_Export;
	public static String BurnComposite_Auto_Bootargs_Preview;
	public static String BurnComposite_Auto_Bootargs_FileExt;
	public static String BurnComposite_Auto_Bootargs_HaveEmptyBlocks;
	public static String BurnComposite_Auto_Bootargs_FileNotFound;
	public static String AbstractBurner_shuting_down_TFTP_Server_Please_wait_for_a_moment;
	public static String PartitionBurner_UBI_only_support_Nand_flash;
	public static String PartitionBurner_EXT3_only_support_Emmc_flash;
	
	
	
	/**
	 * Preference page labels are loaded once. Text changed in the properties file while the
	 * program runs does not reach these fields until the class is loaded again in a new run.
	 */
	public static String TFTPPreferencePage_TFTP_SPEED;
	public static String TFTPPreferencePage_TFTP_PORT;
	public static String TFTPPreferencePage_DEAL_WITH_LOSING_PACKAGE;
	public static String TFTPPreferencePage_MAX_LOSING_PACKAGES;
	public static String TFTPPreferencePage_TFTP_RETRY_COUNT;
	public static String TFTPPreferencePage_TFTP_NO_RESPONSE_TIMEOUT;
	public static String TFTPPreferencePage_TFTP_SPLIT_FILE_SIZE;
	public static String YAFFSPreferencePage_YAFFS_SPLIT_FILE_SIZE;
	/**
	 * This field's prefix differs from the two after it. Each name is matched as written, so the
	 * properties file must use ImageFillPerferencePage_Setting for this field and the
	 * ImageFillPerferencePageg_ form for the next two.
	 */
	public static String ImageFillPerferencePage_Setting;
	public static String ImageFillPerferencePageg_Tips;
	public static String ImageFillPerferencePageg_NandPinSaveModeSetting;
	public static String ImageFillPerferencePageg_NandPinSaveMode;
	public static String TFTPPreferencePage_TFTP_CRC_CHECK;
	public static String TFTPPreferencePage_TFTP_WindowSize_Open;
	public static String TFTPPreferencePage_TFTP_WindowSize_BlockCount;
	
	public static String CommandSettingPreferencePage_NetSelect_Tips;
	public static String CommandSettingPreferencePage_I2C_Command_Tips;
	public static String CommandSettingPreferencePage_I2C_BaudRate;
	public static String CommandSettingPreferencePage_I2C_DeviceAddress;
	
	public static String CommandSettingPreferencePage_I2C_Delay;
	public static String CommandSettingPreferencePage_I2C_Timeout;
	public static String CommandSettingPreferencePage_I2C_RetryCount;
	
	/**
	 * Button captions and their related messages stay separate keys. A caption can be translated
	 * while its message is left in the base language.
	 */
	public static String PartitionComposite_Button_MakeNandImage;
	public static String PartitionComposite_MakeNandImage_DoNotSupport;
	public static String NandImage_DoNotSupport;
	public static String NandImageDialog_Title;
	public static String NandImageDialog_IPVersion;
	public static String NandImageDialog_NandType;
	public static String NandImageDialog_OOBSize;
	public static String NandImageDialog_Randomization;
	public static String NandImageDialog_BlockSize;
	public static String NandImageDialog_Make;
	public static String NandImageDialog_Close;
	public static String NandImageDialog_NandIPError;
	public static String NandImageDialog_NandTypeError;
	public static String NandImageDialog_OOBSizeError;
	public static String NandImageDialog_DstFolder;
	public static String NandImageDialog_DstFolderSelect;
	public static String NandImageDialog_Tips;
 	public static String PartitionComposite_MakeNandImage_Finish;
 	public static String NandImageDialog_BlockSizeError;
 	public static String NandImageDialog_BlockSize_NotSelected_Error;
 	/**
 	 * Mixed tab and space indentation in the lines below has no effect on binding.
 	 */
 	public static String Command_Setting;
 	public static String Serial_Command;
 	public static String Serial_Command_Timeout;
 	public static String Serial_Command_Timeout_Tips;
 	public static String Erase_Command_Setting;
 	public static String Erase_BeforeBurn_Command_Setting;
 	public static String Reset_BeforeBurn_Command_Setting;
 	public static String Mmc_Write_Command_Speed;
	public static String Mmc_Write_Command_Setting_Tips;
	public static String Get_LastPartition_Length_In_MakeImage;
	public static String Set_All_board_Length;
	public static String Set_LastPartition_Length;
	
	/**
	 * These keys carry no shared prefix. Matching still works by the full name alone, so a short
	 * generic name must stay unique within this class, which Java enforces at compile time.
	 */
	public static String SelectHiProWay;
	public static String PleaseSelectHiProWay;
	public static String PleaseSelectHiProWay_Notes;
	public static String UanbleParseXml;
	
	public static String MergeComposite_LABEL_PartitionFile;
	public static String MergeComposite_MergeImage_Button;
	public static String MergeComposite_MergeImage_Must_Connection;
	
	/**
	 * Each LightView label is one field. This class defines no order or grouping among them beyond
	 * their names.
	 */
	public static String LightView_Serial;
	public static String LightView_Cpu;
	public static String LightView_Bootrom;
	public static String LightView_BootFrom;
	public static String LightView_CAType;
	public static String LightView_ReadEmmc;
	public static String LightView_ReadSD;
	public static String LightView_DDRInit;
	public static String LightView_DDRTraining;
	public static String LightView_FastbootStart;
	public static String LightView_FlashTypeMatch;
	public static String LightView_NandFlash;
	public static String LightView_EmmcFlash;
	public static String LightView_Tftp;
	public static String LightView_Read_File_ERROR;
	public static String BoardCheckComposite_CheckBorad_Button;
	public static String BoardCheckComposite_CheckBorad_StartInfo;
	public static String BoardCheckComposite_CheckBorad_WaitInit_ERROR;
	public static String PartitionComposite_Message;
	public static String PartitionComposite_Select_NandImage_Type;
	/**
	 * Hours, minutes and seconds are three separate unit strings. Any arithmetic or combination
	 * into a total time happens outside this class, since NLS only stores text.
	 */
	public static String AbstractBurner_BurnTotalTime_hours;
	public static String AbstractBurner_BurnTotalTime_minutes;
	public static String AbstractBurner_BurnTotalTime_seconds;
	public static String EmmcComposite_EmmcEraseAll;
	public static String CommandSettingPreferencePage_DiskFormatting;
	
	public static String CommandSettingPreferencePage_EraseCASetting;
	public static String CommandSettingPreferencePage_ResetCommandSetting;
	public static String Partition_TFTP_CRC_Failed;
	public static String Partition_JTAG_CRC_Failed;
	public static String AddressBurnerWorker_PartFile_Create_Failed;
	public static String AddressBurnerWorker_PartFile_Delete_Failed;
	public static String BoardConfig_Dialog;
	public static String EmmcBurner_CheckHasSelectNullFile;
	public static String Fastboot_NotSupportUsbTransNetWay;
	public static String Burner_NotFoundUsb2EthPort;
	public static String ProgrammerFromatError;
	public static String FileDeleteFailed;
    public static String FileCreateFailed;
    public static String DirectoryCreateFailed;
    /**
     * The Message_FT_ fields are one key each, and this class holds no mapping from codes to
     * fields. A new case needs its own field and key, plus whatever selection code chooses it.
     */
    public static String Message_INFO;
    public static String Message_FT_I2C;
    public static String Message_FT_OK;
    public static String Message_FT_INVALID_HANDLE;
    public static String Message_FT_DEVICE_NOT_FOUND;
    public static String Message_FT_DEVICE_NOT_OPENED;
    public static String Message_FT_IO_ERROR;
    public static String Message_FT_INSUFFICIENT_RESOURCES;
    public static String Message_FT_INVALID_PARAMETER;
    public static String Message_FT_INVALID_BAUD_RATE;
    public static String Message_FT_DEVICE_NOT_OPENED_FOR_ERASE;
    public static String Message_FT_DEVICE_NOT_OPENED_FOR_WRITE;
    public static String Message_FT_FAILED_TO_WRITE_DEVICE;
    public static String Message_FT_EEPROM_READ_FAILED;
    public static String Message_FT_EEPROM_WRITE_FAILED;
    public static String Message_FT_EEPROM_ERASE_FAILED;
    public static String Message_FT_EEPROM_NOT_PRESENT;
    public static String Message_FT_EEPROM_NOT_PROGRAMMED;
    public static String Message_FT_INVALID_ARGS;
    public static String Message_FT_NOT_SUPPORTED;
    public static String Message_FT_OTHER_ERROR;
    public static String Message_FT_DEVICE_LIST_NOT_READY;
    
    
    /**
     * Two separate texts for two conditions on the same input. Each must have its own entry in the
     * bundle.
     */
    public static String Message_DeviceAddress_isHex;
    public static String Message_DeviceAddress_isNotEmpty;
    
    public static String PartitionBurnerWork_I2cOpenChannel_Fail;
    public static String PartitionBurnerWork_GetLastPartitionLen_Fail;
    public static String PartitionBurnerWork_I2c_Upgrade_Fail;
    public static String PartitionBurnerWork_I2c_Upgrade_Run;
    public static String PartitionBurnerWork_I2c_Upgrade_Finish;
    public static String PartitionBurnerWork_I2c_Not_Exist;
    public static String PartitionBurnerWork_I2c_Upgrade_Write_Flash_Timeout;
    

    /**
     * Each ERROR_INFO_ field binds independently. Their upper-case names must appear in the same
     * case in the properties file, because matching is case-sensitive.
     */
    public static String ERROR_INFO_HEAD_AREA_FORMAT_ERR;
    public static String ERROR_INFO_VERIFY_KEY_AREA_FAILED;
    public static String ERROR_INFO_AUX_AREA_FORMAT_ERR;
    public static String ERROR_INFO_VERIFY_AUX_CODE_FAILED;
    public static String ERROR_INFO_VERIFY_AUX_AREA_FAILED;
    public static String ERROR_INFO_VERIFY_PARAM_AREA_FAILED;
    
    public static String ERROR_INFO_PARAM_LEN_ERR;
    public static String ERROR_INFO_AUX_CODE_EXEC_FAILED;
    public static String ERROR_INFO_DDR_WL_ERR;
    public static String ERROR_INFO_DDR_HWG_ERR;
    public static String ERROR_INFO_DDR_GATE_ERR;
    public static String ERROR_INFO_DDR_DDRT_ERR;
    public static String ERROR_INFO_DDR_HWRD_ERR;
    public static String ERROR_INFO_DDR_MPR_ERR;
    public static String ERROR_INFO_DDR_DATAEYE_ERR;
    public static String ERROR_INFO_DDR_DDRE_ERR;

    /**
     * Mixed-case suffixes after the ERROR_INFO_ prefix are matched exactly as written.
     * ERROR_INFO_Start_JTAG and a key spelled ERROR_INFO_START_JTAG would be two different keys.
     */
    public static String ERROR_INFO_Start_JTAG;
    public static String ERROR_INFO_Start_PowerOn;
    public static String ERROR_INFO_To_Send_ResetAndReboot_Frame;
    public static String ERROR_INFO_Failed_To_Send_Start_Frame;
    public static String ERROR_INFO_Failed_To_Send_Head_Frame;
    public static String ERROR_INFO_Failed_To_Send_Data_Frame;
    public static String ERROR_INFO_Failed_To_Send_Tail_Frame;
    public static String ERROR_INFO_Failed_To_Execute_Command;
    public static String ERROR_INFO_Failed_To_Execute_TFTPCommand;
    public static String ERROR_INFO_EXECUTE_COMMAND_TIME_OUT;
    public static String ERROR_INFO_Invalid_Mode_And_RealMode;
    public static String ERROR_INFO_Failed_To_Download_File;
    public static String ERROR_INFO_Failed_To_Wait_Boot_Running;
    public static String ERROR_INFO_Get_PC_IP_Failed;
    public static String ERROR_INFO_DISK_SPACE_LOW;
    public static String ChunkTypeError;
    public static String AddressComposite_Current_Chip_NotSupport_Upload;
    public static String AddressComposite_Gpt_NotSupport_Upload;
    public static String AddressComposite_Gpt_NotSupport_EraseAll;
    public static String ERROR_INFO_UDP_DOWNLOAD_FAILED;
    public static String ERROR_INFO_USB_DOWNLOAD_FAILED;
    public static String ERROR_INFO_USB_UPLOAD_FAILED;
    public static String ERROR_INFO_Cur_TransferMode_NoSupport_Upload;
    public static String ERROR_USB_OPEN_FAILED;
    public static String ERROR_USB_OPEN_TIMEOUT;
    public static String ERROR_USB_SEND_DATA_FAILED;
    
    /**
     * The names below are matched as they stand, including SERAIL_PORT_ in three of them. The
     * properties keys must use the same spelling or these fields get the placeholder.
     */
    public static String WARN_SBL_IS_NOT_SELECT_FILE;
    public static String ERROR_JTAG_OPENOCD_DEVICE_NOT_FOUND;
    public static String SERAIL_PORT_OPEN_FAILED;
    public static String SERAIL_PORT_NO_DATA;
    public static String SERAIL_PORT_BOOT_NOT_RUN;
    public static String BOOT_NOT_RUN;
    public static String INVALID_PARAMETER;
    public static String WRONG_CHIP_ID;
    public static String INVALID_BASIC;
    public static String DOWNLOAD_FILE_FAILED;
    public static String READ_REG_ERROR;
    public static String OPERATE_TIME_OUT;
    public static String INIT_OPENOCD_FAIL;
    public static String INIT_DDR_FAIL;
    public static String CRC32_VERIFY_TIMEOUT;
    public static String BOARD_POWER_OFF;
    
    public static String CommonComposite_LABEL_Create_BurningImg;	
    public static String CommonComposite_LABEL_PartitionFile;	
	
    public static String CommonComposite_Check_EmmcFlash_NotSupport_Current_Transmission;
    public static String CommonComposite_Check_Burn_Image_NotSupport_Mixed;
    
    /**
     * This key is distinct from FastbootView_TabeMMC declared near the top. Each tab caption
     * resolves on its own.
     */
    public static String FastbootView_TabeMMCAndUFS;
    
    public static String FAILED_TO_DOWNLOAD_FILE_BY_JTAG;
    
    public static String FastbootView_Frequency;
    public static String FastbootView_JTAGConfig;
    
    public static String I2C_UPGRADE_NOT_SUPPORT_ERASE;
    public static String JTAGPreferencePage_Title;
    public static String JTAGPreferencePage_JTAGTestSignel;
    public static String JTAGPreferencePage_JtagSmallBoardModel;
    public static String JTAGPreferencePage_Start;
    public static String JTAGPreferencePage_Stop;
    
    /**
     * The DdrComposite labels are bound like every other field, with the locale fallback applied
     * one key at a time.
     */
    public static String DdrComposite_DirectoryPath;
    public static String DdrComposite_Timeout;
    public static String DdrComposite_StartBurn;
    public static String DdrComposite_PleaseFile;
    public static String DdrComposite_TimeoutError;
    public static String DdrComposite_OnlyUsb;
    
    /**
     * CMD_PARAMETER_IsNull here and CMD_PARAMETER_IS_NULL further down differ only in case.
     * Because matching is case-sensitive, they are two separate keys that each need their own
     * entry.
     */
    public static String CMD_PARAMETER_NotFound;
    public static String CMD_PARAMETER_IsNull;
    public static String CMD_PARAMETER_FilePath_IsNotExist;
    public static String MESSAGE_HIBURN_NAND_IMG_GET_PAGESIZE_And_BLOCK;
    public static String CMD_PARAMETER_Invalid;
    public static String MESSAGE_HIBURN_NAND_IMG_GET_FLASH;
    public static String MESSAGE_FAILED_To_READ_KEY;
    public static String MESSAGE_FAILED_To_LOAD_FILE;
    public static String ERROR_CURRENT_XML_PATH_NOT_FOUND;
    public static String ERROR_COMMAND_PARAMETER;
    public static String MESSAGE_UNEXPECTED_NULL;
    public static String MESSAGE_EXTRA_PARAMETER_EMPTY;
    public static String CMD_FAILED_LOAD_RXTX;
    
    public static String MESSAGE_HIBURN_VERSION_NAME;
    public static String MESSAGE_HIBURN_BURN_BY_XML;
    public static String MESSAGE_HIBURN_BURN_NOTICE;
    public static String MESSAGE_HIBURN_RESERVED;
    public static String MESSAGE_ERROR_PARAMETER_INPUT;
    public static String MESSAGE_ERROR_FILE_PATH_DONT_EXIST;
    public static String MESSAGE_ERROR_PARAMETER_DONT_FIND;
    public static String MESSAGE_JAVAHEASPACE_ERROR;
    public static String MESSAGE_LOAD_FILE_SUCCESS;
    public static String MESSAGE_CREATETMEP_ERROR;
    /**
     * Distinct from CMD_PARAMETER_IsNull above, despite the similar name. Editing the text of one
     * leaves the other unchanged.
     */
    public static String CMD_PARAMETER_IS_NULL;
    public static String MESSAGE_SERIAL_COMMAND_TIMEOUT_IS_NULL;
    /**
     * The last field is loaded like the rest. NLS does not interpret values, so callers receive
     * exactly the string the bundle holds for this key.
     */
    public static String Font_Style;
	/**
	 * The base name of the properties bundle. It resolves to messages.properties in the
	 * com/selnelor/fastboot package on the classpath, plus variants such as
	 * messages_zh.properties for other locales. A wrong base name leaves every field holding the
	 * missing-message placeholder. The constant is private and final, so NLS does not try to bind
	 * it as a message.
	 */
	private static final String BUNDLE_NAME = "com.selnelor.fastboot.messages"; //$NON-NLS-1$

    static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * The constructor is private so the class cannot be instantiated from outside; all values live
	 * in static fields, so an instance would carry nothing. The bundle read is triggered by class
	 * initialization, on the first access to any field, not by construction.
	 */
	private Messages() {
	}
}
