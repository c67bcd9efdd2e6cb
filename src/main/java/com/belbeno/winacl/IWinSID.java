package com.belbeno.winacl;

/**
 * A Windows security identifier. Its {@code toString()} gives the standard SID text,
 * {@code S-R-A(-S)*}, such as {@code S-1-5-32-544}.
 */
public interface IWinSID {

}
