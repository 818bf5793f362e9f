/*
 * Concrete activity that adds nothing to BaseEpochActivity's Unity lifecycle forwarding.
 */
package com.platform.epoch;

public class EpochCorePlayerActivity extends BaseEpochActivity {
}
