/*
 * Switches instant-clone maintenance mode on or off for one ESX host by writing the
 * "InstantClone.Maintenance" custom field on its vCenter host record. main parses the command-line
 * options, reads the password from the console and hands everything to exec. exec connects a
 * VcHelper, which is then shared by the other methods, and disconnects it in every outcome.
 * setMaintenance finds the host by name among all HostSystem objects, and setNgvcHostMaintenance
 * reads the field definition and the current value before writing "1" to turn the mode on or "" to
 * turn it off.
 */
package com.vmware.daas.cloneprep.utils;

import com.vmware.daas.cloneprep.utils.helper.VcHelper;
import com.vmware.vdi.logger.Logger;
import com.vmware.vim25hic.ArrayOfCustomFieldDef;
import com.vmware.vim25hic.ArrayOfCustomFieldValue;
import com.vmware.vim25hic.CustomFieldDef;
import com.vmware.vim25hic.CustomFieldStringValue;
import com.vmware.vim25hic.CustomFieldValue;
import com.vmware.vim25hic.ManagedObjectReference;
import com.vmware.vim25hic.ObjectContent;
import com.vmware.vim25hic.PropertySpec;
import com.vmware.vim25hic.SelectionSpec;

import java.io.Console;
import java.security.cert.CertificateException;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

public class IcMaint {
   private static final Logger log = Logger.getLogger(IcMaint.class);

   /**
    * Name of the host custom field that carries the maintenance flag; it must already be defined
    * in vCenter, because it is looked up by name among the host's available fields and never
    * created here.
    */
   private static final String CP_MAIN_CUST_FIELD_NAME = "InstantClone.Maintenance";

   /**
    * Result codes of setNgvcHostMaintenance; zero means the field was written.
    */
   private static final int NO_ERROR = 0;
   private static final int ERR_NO_CUSTOM_FIELDS = 1;
   private static final int ERR_CUSTOM_FILED_MISSING = 2;
   private static final int ERR_ALREADY_IN_MAINT_MODE = 3;
   private static final int ERR_NOT_IN_MAINT_MODE = 4;

   /**
    * Created and connected in exec before setMaintenance runs, so the other methods rely on that
    * order.
    */
   private VcHelper vcHelper = null;
    /**
     * Resolves a host name to its managed object reference, then delegates the flag change; throws
     * when vCenter lists no hosts or none matches.
     */
    private void setMaintenance(String maintHost, boolean maintOn) throws Exception {
        String[] includeObjectTypes = new String[] { "HostSystem" };
        List<ObjectContent> objects = vcHelper.getInventory(vcHelper.getRootFolder(), includeObjectTypes);
        if (objects == null || objects.isEmpty()) {
            log.error("Host " + maintHost + " not found");
            log.error("Aborting!");
            throw new Exception("No host records found.");
        } else {
            ManagedObjectReference hostMor = null;
            Map<String, Object> hostProps = null;
            // The loop has no break, so if several host names match ignoring case, the last one
            // wins.
            for (ObjectContent obj : objects) {
                ManagedObjectReference mor = obj.getObj();
                hostProps = VcHelper.getObjectContentProps(obj);
                // Compares case-insensitively against the inventory "name" property, so "ESX01"
                // matches "esx01"; an IP address does not match a host listed by name.
                if (maintHost.equalsIgnoreCase(hostProps.get("name").toString())) {
                    hostMor = mor;
                    log.info("Found host record " + hostProps.get("name"));

                }
            }

            if (hostMor == null) {
                throw new Exception("Host " + maintHost + " not found.");
            }

            setNgvcHostMaintenance(new ManagedObjectReference[]{hostMor}, maintOn);
        }
    }

    /*
     * Turn on or off VMFork Maintenance mode Currently achieved by setting
     * custom field InstantClone.Maintenance = "1" in host record.
     */
    @SuppressWarnings("unchecked")
    private int setNgvcHostMaintenance(ManagedObjectReference[] hostMor, boolean maintOn) throws Exception {

        // Setup filter
        PropertySpec[] propSpec = new PropertySpec[2];

        // Requests the common properties, which supply the "name" used in the logs, plus the two
        // custom field properties the flag logic needs.
        propSpec[0] = vcHelper.getCommonPropSpec();
        propSpec[1] = vcHelper.getPropSpec("HostSystem", new String[] { "availableField", "customValue" });

        // Retrieve required property values from the target machine.
        List<ObjectContent> contents = vcHelper.retrieveObjectContent(hostMor, false,
                propSpec, (SelectionSpec[]) null);
        for (ObjectContent obj : contents) {
            ManagedObjectReference mor = obj.getObj();
            Map<String, Object> props = VcHelper.getObjectContentProps(obj);
            log.debug("Found " + mor.getType() + ", name is " + props.get("name") + ", moid = " + mor.getValue());
            // A null "availableField" means the host exposes no custom field definitions, so there
            // is no key to look up.
            ArrayOfCustomFieldDef aCustFields = (ArrayOfCustomFieldDef) props.get("availableField");
            if (aCustFields == null) {
                log.error("No custom fields found. Aborting!");
                return ERR_NO_CUSTOM_FIELDS;
            }
            List<CustomFieldDef> custFields = aCustFields.getCustomFieldDef();
            // -1 marks that no definition was found; it is checked right after the loop.
            int maintCustFieldKey = -1;
            String maintCustFieldValue = null;
            for (CustomFieldDef custField: custFields) {
                if (custField.getName().equals(CP_MAIN_CUST_FIELD_NAME)) {
                    maintCustFieldKey = custField.getKey();
                    log.debug("Key = " + maintCustFieldKey + ", fld = " + custField.getName());
                    break;
                }
            }

            if (maintCustFieldKey == -1) {
                log.error("Required CustomFieldDef \"" + CP_MAIN_CUST_FIELD_NAME +"\" is missing. Aborting!");
                return ERR_CUSTOM_FILED_MISSING;
            }

            // Values are matched to the definition by numeric key, not by name, which is why the
            // key lookup has to succeed first.
            ArrayOfCustomFieldValue arrayOfCustFieldValues = (ArrayOfCustomFieldValue) props.get("customValue");
            if ((arrayOfCustFieldValues != null) && (arrayOfCustFieldValues.getCustomFieldValue()!= null)) {
                List<CustomFieldValue> customFieldValues = arrayOfCustFieldValues.getCustomFieldValue();
                for (CustomFieldValue customFieldValue: customFieldValues) {
                    if (customFieldValue.getKey() == maintCustFieldKey) {
                        // The cast assumes the value stored under this key is a string value.
                        CustomFieldStringValue sValue = (CustomFieldStringValue) customFieldValue;
                        maintCustFieldValue = (String) sValue.getValue();
                        break;
                    }
                }
                log.debug("Current value " + CP_MAIN_CUST_FIELD_NAME  + " = " + maintCustFieldValue);
            }else{
                log.info("host [" + props.get("name") + "]: customField " + CP_MAIN_CUST_FIELD_NAME  + " has no curent value");
                // Treating a host with no custom values as "" makes the off request below report
                // "not in maintenance mode" instead of failing.
                maintCustFieldValue = ""; // host never been put into maintenance mode
            }
            if (!maintOn) {
                // Turning off clears the field whenever it holds any non-blank text, for example
                // "1" or "yes"; a null value (key absent) or a blank value returns
                // ERR_NOT_IN_MAINT_MODE without writing.
                if ((maintCustFieldValue != null) && (maintCustFieldValue.trim().length() > 0)) {
                    vcHelper.setCustomValue(mor, CP_MAIN_CUST_FIELD_NAME, "");
                    log.info("Set maintenance mode Off (" + CP_MAIN_CUST_FIELD_NAME + " = " + "\"\")");
                }else if ((maintCustFieldValue == null) || (maintCustFieldValue.trim().length() == 0)) { // Haven't been set
                    log.warn("Not in maintenance mode (" + CP_MAIN_CUST_FIELD_NAME + " = " + "\"\")");
                    log.warn("No changes made in host.");
                    return ERR_NOT_IN_MAINT_MODE;
                }
            }else {
                // Only a value that trims to exactly "1" counts as already on; any other value,
                // such as "0" or "", is overwritten with "1".
                if ((maintCustFieldValue != null) && maintCustFieldValue.trim().equals("1")) {
                    log.warn("Already in maintenance mode (" + CP_MAIN_CUST_FIELD_NAME + " = " + maintCustFieldValue +")");
                    log.warn("No changes made to host record.");
                    return ERR_ALREADY_IN_MAINT_MODE;
                }
                vcHelper.setCustomValue(mor, CP_MAIN_CUST_FIELD_NAME, "1");
                log.info("Maintenance mode On (" + CP_MAIN_CUST_FIELD_NAME + " = " + "1)");
            }
        }
        return NO_ERROR;
    }

    /**
     * Runs one connect, change and disconnect cycle; errors are logged here and not rethrown, so
     * main only sees failures from option parsing.
     */
    private void exec(String vc, String uid, String password, String maintHost, String maintenance,
            boolean disableHostnameVeri) {
        try {
            // Case-insensitive: "on", "True" or "TRUE" switch the mode on; anything else,
            // including "off", "yes" or "1", switches it off.
            boolean maintOn = maintenance.toUpperCase().matches("ON|TRUE");
            vcHelper = new VcHelper();
            log.info("Connecting to vCenter [" + vc + "]...");
            vcHelper.connect("https://" + vc + "/sdk", uid, password, disableHostnameVeri);
            log.info("Connected!");
            setMaintenance(maintHost, maintOn);

        } catch (Exception e) {
            // Only the cause two levels down is inspected, so a CertificateException wrapped at
            // another depth falls through to the generic log.
            if ((e.getCause() != null) && (e.getCause().getCause() != null)
                && (e.getCause().getCause() instanceof CertificateException)) {
                log.error(
                    "Certification Error! It might be caused by the vCenter hostname/ip you entered doesn't match"
                    +
                    " with this vCenter's certificate. Please retry the command with a correct hostname or with option -skipCertVeri.");
            } else {
                log.error(e);
            }
        } finally {
            try {
                // Runs after success or failure; its own exceptions are caught so they cannot
                // replace the error already logged.
                vcHelper.disconnect();
                log.info("Disconnected!");
            } catch (Exception e) {
                log.error(e);
            }
        }
    }

    /**
     * Every option except skipCertVeri is required, so leaving one out makes parse throw and the
     * help text is printed.
     */
    public static void main(String[] args) {
        Options options = new Options();
        try {
            Option opt = Option.builder("vc").desc("*vCenter hostname/IP").argName("vCenter name | IP").required()
                .hasArg().build();
            options.addOption(opt);
            opt = Option.builder("uid").desc("*vCenter User Id").required().argName("UID").hasArg().build();
            options.addOption(opt);
            opt = Option.builder("hostName").desc("*ESX host name. (Not IP address)").required().argName("HOSTNAME")
                .hasArg().build();
            options.addOption(opt);

            opt = Option.builder("maintenance").desc("*Maintenance ON or OFF").required().argName("ON | OFF").hasArg()
                .build();
            options.addOption(opt);
            // A flag without an argument; its presence alone is passed on as the
            // disable-hostname-verification switch.
            opt = Option.builder("skipCertVeri").desc("Skip Certification Verification").build();
            options.addOption(opt);

            CommandLineParser parser = new DefaultParser();
            CommandLine line = parser.parse(options, args);


            Console console = System.console();

            // Without a console, for example when input is piped, the password cannot be read
            // hidden, so the program exits with status 0.
            if (console == null) {
                System.out.println("console required to read passwords");
                System.exit(0);
            }

            char[] password = console.readPassword("Please enter vCenter Password");

            IcMaint cpm = new IcMaint();
            cpm.exec(line.getOptionValue("vc"), line.getOptionValue("uid"), new String(password),
                line.getOptionValue("hostName"), line.getOptionValue("maintenance"), line.hasOption("skipCertVeri"));
        } catch (Exception e) {
            log.error(e);
            HelpFormatter formatter = new HelpFormatter();
            // The large width keeps each option's help on a single line, and the null comparator
            // lists the options in the order they were added instead of sorting them.
            formatter.setWidth(10000);
            formatter.setOptionComparator(null);
            formatter.printHelp("icmaint.cmd",
                "\nSet host maintenance mode utility for ClonePrep", options, "\n* Required arguments", true);
        }
    }

}
