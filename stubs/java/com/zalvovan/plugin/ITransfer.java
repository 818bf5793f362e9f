package com.zalvovan.plugin;

/** Stand-in for the Zalvovan platform SDK's kit interface (the SDK cannot be had): a kit that takes transfers. */
public interface ITransfer {
    String getKitName();

    void onReceived(Transfer.TransferMessage transferMessage);
}
