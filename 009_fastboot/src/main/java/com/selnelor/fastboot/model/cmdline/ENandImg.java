package com.selnelor.fastboot.model.cmdline;

/**
 * The ordinals are the args positions for nandimg, so reordering these constants shifts the
 * parsing.
 */
public enum ENandImg {
    /**
     * 命令类型
     */
    cmdType,
    /**
     * 芯片名称
     */
    chipName,
    /**
     * 烧写类型：nand和spi,可不填
     */
    flash,
    /**
     * 输入文件：xml或者小于等于16M的bin ？
     */
    inputFile,
    /**
     * fastboot镜像：fastboot.bin
     */
    fastboot,
    
    /**
     * pagesize和ecctype组合：pagesize(2k、4k、8k)和eccType(1 bit ECC、4 bit ECC、 8 bit ECC、 16 bit ECC、 24 bit ECC、 28 bit ECC、 40 bit ECC、 64 bit ECC)的排列组合
     */
    pageSizeEccType,
    
    /**
     * 预留区大小
     */
    oobsize,
    /**
     * 文件系统：YAFFS和JFFS2
     */
    fileSystem,
    /**
     * 随机化：null to on，on to off，off
     */
    randomizer,
    /**
     * 块检测：block和noBlock
     */
    block;
}
