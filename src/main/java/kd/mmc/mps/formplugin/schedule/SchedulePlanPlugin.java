/*
 * Form plugin with no overrides, so it keeps AbstractFormPlugin's defaults.
 */
package kd.mmc.mps.formplugin.schedule;

import kd.bos.form.plugin.AbstractFormPlugin;

public class SchedulePlanPlugin extends AbstractFormPlugin {

}
