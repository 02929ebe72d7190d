package com.selnelor.fastboot.packagers.nand.ecc;

/**
 * ECC of the V600 NAND controller: the codes of the base set.
 */
public class ECCV600 extends ECCBase {
}
