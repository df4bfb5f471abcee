/*
 * Connects to a vCenter and restores disabled management methods on internal ClonePrep VMs found
 * inside four named ClonePrep folders. With the detect action it lists those VMs whose snapshot
 * check fails instead, and with the delete action it also deletes them. The path is main parsing
 * options into the static filter map, exec connecting, unprotectItems finding the folders,
 * unprotectFolder acting on each, and getTargetVms narrowing VMs through isCandidateVm and
 * checkClientUuid. Detected names build up in one instance list across all folders and are printed
 * once at the end.
 */
package com.vmware.daas.cloneprep.utils;

import com.vmware.daas.cloneprep.utils.helper.VcHelper;
import com.vmware.vdi.logger.Logger;
import com.vmware.vim25hic.ArrayOfString;
import com.vmware.vim25hic.ManagedObjectReference;
import com.vmware.vim25hic.ObjectContent;
import com.vmware.vim25hic.PropertySpec;
import com.vmware.vim25hic.VirtualMachineConfigInfo;
import com.vmware.vim25hic.VirtualMachineConfigInfoDatastoreUrlPair;

import java.io.Console;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

public class IcUnprotect {
  private static final Logger log = Logger.getLogger(IcUnprotect.class);
  /**
   * unprotectItems acts only on folders whose name matches one of these exactly; every other
   * folder in the inventory is ignored.
   */
  private static final String[] NGVC_FOLDER_NAMES = {"ClonePrepInternalTemplateFolder", "ClonePrepParentVmFolder", "ClonePrepReplicaVmFolder", "ClonePrepResyncVmFolder"};
  /**
   * isCandidateVm matches a vmType filter value against these words, which must appear inside the
   * VM's name.
   */
  private static final String[] NGVC_VM_TYPES = {"template", "parent", "replica", "resync"};
  private static final String ACTION_DELETE = "delete";
  private static final String ACTION_DETECT = "detect";
  /*
   * e.g. 10,20,30 10, 20
   */
  private static final String DELIMITER = ",+[\\s,]*";
  /**
   * main fills this with a list for each of the five filter keys before exec runs; an option that
   * was not given maps to an empty list, which isCandidateVm skips.
   */
  private static Map<String, List<String>> optionMap = new HashMap<>();
  private static final String HOST          = "host";
  private static final String DOMAIN        = "domain";
  private static final String DATASTORE     = "datastore";
  private static final String VMNAME        = "vmName";
  private static final String VMTYPE        = "vmType";

  private VcHelper vcHelper = null;
  /**
   * Shared by every unprotectFolder call in one run, so names from all folders build up here
   * before unprotectItems prints them.
   */
  private List<String> detectList = new ArrayList<String>();


  private void unprotectItems(String action,
      String clientUuid,
      boolean withFolders,
      Map<String, List<String>> optionMap) throws Exception {

    String[] includeObjectTypes = {"Folder"};

    PropertySpec propSpec = new PropertySpec();
    // With setAll false, only the named paths and the object reference come back, which keeps the
    // folder query small.
    propSpec.setAll(false);

    /*
    * Retrieve the properties defined explicitly
    * by the propSpec above {@code propSpec.getPathSet()}.
    *
    * MOREF is always returned.
    */
    propSpec.setType( "ManagedEntity");
    propSpec.getPathSet().addAll(Arrays.asList(new String[] {"name", "disabledMethod"}));

    // Searches the whole inventory from the root folder, so ClonePrep folders in every datacenter
    // are included.
    List<ObjectContent> objects = vcHelper.getInventory(vcHelper.getRootFolder(), includeObjectTypes, propSpec);
    List<String> folderNames = Arrays.asList(NGVC_FOLDER_NAMES);
    Map folderProps = null;
    for (ObjectContent obj : objects) {

      ManagedObjectReference folderMor = obj.getObj();

      folderProps = vcHelper.getObjectContentProps(obj);

      // Each matching folder is handled in full, both its VMs and optionally the folder itself,
      // before the next folder in the result is looked at.
      if (folderNames.contains(folderProps.get("name"))) {
        unprotectFolder(action, folderMor, folderProps,
            clientUuid, withFolders, optionMap);
      }
    }

    // The list is printed only after all folders are done, so the output is one combined line for
    // the whole run.
    if (detectList != null && !detectList.isEmpty()) {
      printDetectList(detectList);
    }
  }

  private void unprotectFolder(String action,
                               ManagedObjectReference folderMor,
                               Map folderProps,
                               String clientUuid,
                               boolean withFolders,
                               Map<String,List<String>> optionMap)
                               throws Exception {

    List<String> candidates = new ArrayList<String>();

    if (log.isDebugEnabled())
      log.debug("Unprotecting VMs in "  + folderMor.getType() + ", name " +
                folderProps.get("name") + ", moid = " + folderMor.getValue());

    log.info("Unprotecting VMs in "  + folderMor.getType() + " " + folderProps.get("name"));
    // Filters are applied once per folder, so the same option map and client id narrow VMs in
    // every ClonePrep folder.
    List<ObjectContent> targetVms = getTargetVms(folderMor, clientUuid, optionMap);

    // Detect only reads state: it returns before any VM or folder protection is changed, so
    // includeFolders has no effect with this action.
    if (action != null && action.equalsIgnoreCase(ACTION_DETECT)) {
      detectVms(targetVms, detectList);
      return;
    } else {
      // Any action other than detect, including none, removes protection. Delete removes
      // protection first so that the deletion call is no longer disabled.
      unprotectVms(targetVms);
      if (action != null && action.equalsIgnoreCase(ACTION_DELETE)) {
        deleteVms(targetVms);
      }
    }
    // Folder protection is lifted only when includeFolders was given, and only after the folder's
    // VMs have been handled.
    if (!withFolders) {
      return;
    }

    // The disabledMethod value comes from the property spec built in unprotectItems, so each
    // folder's current list is read from that earlier query.
    ArrayOfString aString = (ArrayOfString) folderProps.get("disabledMethod");
    List<String> disabledMethods = aString.getString();

    if (disabledMethods == null) {
      log.debug("No disabledMethod on folder");
      return;
    }

    if (log.isDebugEnabled()) {
      for (String methodName: disabledMethods) {
        log.debug("\t\t" + methodName);
      }
    }

    // Methods are re-enabled on the folder alone; this call does not touch the VMs inside it.
    vcHelper.enableMethods(Arrays.asList(new ManagedObjectReference[] { folderMor }), disabledMethods);

    log.info("\tProtection removed for folder " + folderProps.get("name"));
  }

  /**
   * Returns the VMs under the given folder that pass both the option filters and the client id
   * check, or an empty list when the query returns null.
   */
  private List<ObjectContent> getTargetVms(ManagedObjectReference folderMor,
                                           String clientUuid,
                                           Map<String, List<String>> optionMap)
                                           throws Exception {
    List<ObjectContent> candidates = new ArrayList<>();

    String[] includeObjectTypes = {"VirtualMachine"};

    PropertySpec propSpec = new PropertySpec();

    /*
     * Retrieve the properties defined explicitly
     * by the propSpec above {@code propSpec.getPathSet()}.
     *
     * MOREF is always returned.
     */
    propSpec.setType( "ManagedEntity");
    // The disabledMethod and name read here are used later by unprotectVms, detectVms and
    // deleteVms, so those methods make no further property queries.
    propSpec.getPathSet().addAll(Arrays.asList(new String[] { "disabledMethod", "name", "parent" }));

    List<ObjectContent> objects = vcHelper.getInventory(folderMor, includeObjectTypes, propSpec);

    if (objects == null) {
      return candidates;
    }

    Map vmProps = null;
    for (ObjectContent obj : objects) {
      ManagedObjectReference vmMor = obj.getObj();
      vmProps = vcHelper.getObjectContentProps(obj);

      if (log.isDebugEnabled()) {
        log.debug("Found " + vmMor.getType() + ", name " +
                  vmProps.get("name") + ", moid = " + vmMor.getValue());
      }

      String moid = vmMor.getValue().toString();

      // A VM has to pass the filters and the client check; isCandidateVm runs first, so
      // checkClientUuid's extra-config lookup is made only for VMs that match the filters.
      if (!isCandidateVm(moid, optionMap) || !checkClientUuid(moid, clientUuid)) {
        log.debug("Skipping VM " + vmProps.get("name") + ", moid = " + vmMor.getValue());
      } else {
        candidates.add(obj);
      }
    }
    return candidates;
  }

  /**
   * Adds to the given list the name of each candidate whose managed object id fails vcHelper's
   * snapshot check; it changes nothing on the server.
   */
  public void detectVms(List<ObjectContent> candidates, List<String> detectList) throws Exception {
    if (candidates == null) {
      return;
    }

    for (ObjectContent candidate : candidates) {
      ManagedObjectReference vmMor = candidate.getObj();
      Map vmProps = vcHelper.getObjectContentProps(candidate);

      // The VM's own moid is what gets checked here, not a separate snapshot id.
      if (!vcHelper.isSnapshotIdValid(vmMor.getValue())) {
        log.info(vmProps.get("name") + "'s master vm/snapshot no longer exists.");
        detectList.add((String)vmProps.get("name"));
      }
    }
  }

  /**
   * For each candidate, re-enables the methods in the disabledMethod list that getTargetVms read
   * for it, one VM per call.
   */
  public void unprotectVms(List<ObjectContent> candidates) throws Exception {
    if (candidates == null) {
      return;
    }

    for (ObjectContent candidate : candidates) {
      ManagedObjectReference vmMor = candidate.getObj();
      Map vmProps = vcHelper.getObjectContentProps(candidate);

      /*
       * disabledMethod is a specific property that is tied to HIC
       */

      ArrayOfString aString = (ArrayOfString) vmProps.get("disabledMethod");

      List<String> disabledMethods = aString.getString();

      for (String methodName: disabledMethods) {
        log.debug("\t\t" + methodName);
      }

      // Wrapping one reference in a list gives the same enableMethods call used for folders, here
      // scoped to a single VM.
      vcHelper.enableMethods(Arrays.asList(new ManagedObjectReference[] { vmMor }), disabledMethods);

      log.info("\tProtections removed. VM " + vmProps.get("name"));
    }
  }

  /**
   * Deletes each candidate in list order; when an exception occurs the loop stops and the
   * remaining VMs are left in place.
   */
  public void deleteVms(List<ObjectContent> candidates) throws Exception {
    if (candidates == null) {
      return;
    }

    for (ObjectContent candidate : candidates) {
      ManagedObjectReference vmMor = candidate.getObj();
      Map vmProps = vcHelper.getObjectContentProps(candidate);

      vcHelper.deleteVm(vmMor);
      log.info("\t\tDelete VM " + (String)vmProps.get("name"));
    }
  }

  /*
   * Check if the VM is in target range
   *
   * Iterate through the filter properties.(all properties are ANDed)
   * If any of the target values does not match, the VM is not a candidate.
   */
  private boolean isCandidateVm(final String moid, Map<String, List<String>> targetMap)
      throws Exception {

    // A filter key with no values is skipped, and a VM passes only if every non-empty filter
    // matches, so no filters means every VM is a candidate.
    for (String type : targetMap.keySet()) {
      List<String> targets = targetMap.get(type);

      if (targets == null || targets.isEmpty()) {
        continue;
      }

      String vmPropVal = null;

      // The VM name must equal one of the given names exactly, case included, through the shared
      // check at the end of the loop.
      if (VMNAME.equals(type)) {
        vmPropVal = vcHelper.getVmName(moid);
      } else if (HOST.equals(type)) {
        vmPropVal = vcHelper.getHostName(moid);
      } else if (DATASTORE.equals(type)) {
        // The datastore filter passes if any of the VM's datastores has a name in the list, so a
        // VM spanning two datastores matches when either one is listed.
        boolean isFound = false;
        VirtualMachineConfigInfo info = vcHelper.getVmConfigByMoid(moid);
        List<VirtualMachineConfigInfoDatastoreUrlPair> pairs =
            info.getDatastoreUrl();

        // With no datastore data on the VM, this filter is skipped, not failed.
        if (pairs == null) {
          continue;
        }

        for (VirtualMachineConfigInfoDatastoreUrlPair pair : pairs) {
          List<String> datastoreNames = targetMap.get(DATASTORE);
          for (String datastoreName : datastoreNames) {
            if (datastoreName.equals(pair.getName())) {
              isFound = true;
            }
          }
        }

        if (!isFound) {
          return false;
        }
      } else if (DOMAIN.equals(type)) {
        vmPropVal = vcHelper.getDomainName(moid);
      } else if (VMTYPE.equals(type)) {
        // vmType is checked against the VM name: with the option "replica", a VM named
        // "cp-replica-01" contains "replica", which equals the target ignoring case, so it
        // matches.
        vmPropVal = vcHelper.getVmName(moid);

        if (vmPropVal == null) {
          continue;
        }

        boolean isMatch = false;

        // The target value is compared ignoring case, but the type word must appear in the name in
        // lower case, because contains is case-sensitive.
        for (String target: targets) {
          for (String vmType : NGVC_VM_TYPES) {
            if (vmPropVal.contains(vmType) && target.equalsIgnoreCase(vmType)) {
              isMatch = true;
              break;
            }
          }
          if (isMatch) {
            break;
          }
        }
        if (!isMatch) {
          return false;
        }
        // vmType has its own result here, so continue skips the exact-match check below, which
        // would never equal a full VM name.
        continue;
      }

      // When vCenter gives no value for the VM's name, host or domain, that filter is treated as
      // passed, not failed.
      if (vmPropVal == null) {
        continue;
      }

      if (!targets.contains(vmPropVal)) {
        return false;
      }
    }

    return true;
  }

  /* check this vm belongs to this client --> return true
   * if clientUuid arg is null ---> return true, this is the case where all instant clone's vms are unprotected
   */
  private boolean checkClientUuid (final String moid, final String clientUuid) throws Exception {
    if (clientUuid == null)
      return true;

    Map extraConfig = vcHelper.getVmExtraConfigByMoid(moid);

    // A VM that carries no client uuid in its extra config is kept even when a client id was
    // given.
    if (extraConfig.get("cloneprep.client.uuid") == null)
      return true;

    String vmClientUuid = (extraConfig.get("cloneprep.client.uuid")).toString();

    // The stored uuid and the given one must be equal as strings, case included.
    return vmClientUuid.equals(clientUuid);
  }

  /**
   * Surrounding whitespace is trimmed before splitting, so " a, b " gives a and b; a missing
   * option gives an empty list.
   */
  private static List<String> parseToList(String argument) {
    return (argument != null) ? Arrays.asList(argument.trim().split(DELIMITER)) : Collections.emptyList();
  }

  /**
   * Prints a header line and then all names on one line, with commas between them and a newline
   * after the last.
   */
  private void printDetectList(List<String> detectList) {
    System.out.println("Detected internal vms whose master vm/snapshot id no longer exists."); //NOPMD

    for (int i = 0; i < detectList.size(); i++) {
      System.out.print(detectList.get(i)); //NOPMD
      if (i != detectList.size() -1) {
        System.out.print(",");  //NOPMD
      } else {
        System.out.println(); //NOPMD
      }
    }
  }

  /**
   * Creates a fresh VcHelper, connects, runs the work and always tries to disconnect; errors are
   * logged and not thrown, so main's help text is not printed for them.
   */
  private void exec(String action, String vc, String uid, String password, String clientUuid,
      boolean withFolders, boolean disableHostnameVeri, Map<String, List<String>> optionMap) {
    try {
      vcHelper = new VcHelper();

      log.info("\n======== Target Info : ========" + "\n Action: "
          + action + "\n ClientId: " + clientUuid + "\n HostName: "
          + optionMap.get(HOST) + "\n DatastoreName : " + optionMap.get(DATASTORE)
          + "\n DomainName : " + optionMap.get(DOMAIN) + "\n VmType : " + optionMap.get(VMTYPE)
          + "\n VmName : " + optionMap.get(VMNAME)
          + "\n IncludeFolders : " + withFolders
          + "\n SkipCertVeri : " + disableHostnameVeri);

      log.info("Connecting to vCenter [" + vc + "]...");

      // The vc option is only a host name or IP; the SOAP endpoint URL is built here over HTTPS.
      vcHelper.connect("https://" + vc + "/sdk", uid, password, disableHostnameVeri);
      log.info("Connected.");

      unprotectItems(action, clientUuid, withFolders, optionMap);

    } catch (Exception e) {
      // A certificate failure arrives as the cause of the cause of the thrown exception, and only
      // that case gets the hostname and skipCertVeri hint.
      if (e.getCause() != null && e.getCause().getCause() != null &&
          e.getCause().getCause() instanceof CertificateException) {
        log.error("Certification Error! It might be caused by the vCenter hostname/ip you entered doesn't match with "
                + "this vCenter's certificate. Please retry the command with a correct hostname or with option -skipCertVeri.");
      } else {
        log.error(e);
      }
    } finally {
      // The finally block runs even when the connection failed, so disconnect may be called on a
      // helper that never connected; any error it raises is logged only.
      try {
        vcHelper.disconnect();
        log.info("Disconnected!");
      } catch (Exception e) {
        log.error(e);
      }
    }
  }

  /**
   * Parses arguments, fills the filter map, asks for the password on the console and runs one
   * unprotect, delete or detect pass.
   */
  public static void main(String[] args) {

    Options options = new Options();

    try {
      Option opt = Option.builder("action").desc("Action : unprotect/delete/detect(Detect and list Internal vms whose master vm/snapshot is deleted)")
          .argName("ACTION")
          .hasArg()
          .build();

      options.addOption(opt);

      opt = Option.builder("vc").desc("*vCenter hostname/ip")
          .argName("vCenter name | IP")
          .required()
          .hasArg()
          .build();

      options.addOption(opt);

      opt = Option.builder("uid").desc("*vCenter User Id")
          .required()
          .argName("UID")
          .hasArg()
          .build();

      options.addOption(opt);

      opt = Option.builder("clientId").desc("Instant Clone Client Id (Optional)")
          .hasArg()
          .argName("CLIENT_ID")
          .build();

      options.addOption(opt);

      opt = Option.builder("domain").desc("Domain Names (Optional)")
          .hasArg()
          .argName("multiple domain names separated by ',' no space")
          .build();
      options.addOption(opt);

      opt = Option.builder("host").desc("Host Names (Optional)")
          .hasArg()
          .argName("multiple host names separated by ',' no space")
          .build();

      options.addOption(opt);

      opt = Option.builder("datastore").desc("Datastore Names (Optional)")
          .hasArg()
          .argName("multiple datastore names separated by ',' no space")
          .build();

      options.addOption(opt);

      opt = Option.builder("vmName").desc("VM Names (Optional)")
          .hasArg()
          .argName("multiple VM names separated by ',' no space")
          .build();

      options.addOption(opt);

      opt = Option.builder("vmType").desc("Internal VM types (Optional) : template, replica, parent")
          .hasArg()
          .argName("multiple VM types separated by ',' no space")
          .build();

      options.addOption(opt);

      opt = Option.builder("includeFolders").desc("Unprotect folders also").build();

      options.addOption(opt);

      opt = Option.builder("skipCertVeri").desc("Skip Certification Verification").build();

      options.addOption(opt);

      CommandLineParser parser = new DefaultParser();

      // Parsing fails when vc or uid is missing, which sends control to the catch block that
      // prints the usage text.
      CommandLine line = parser.parse(options, args);

      // The map keys match the option names, so each getOptionValue call reads the option with the
      // same key.
      optionMap.put(HOST, parseToList(line.getOptionValue(HOST)));
      optionMap.put(DATASTORE, parseToList(line.getOptionValue(DATASTORE)));
      optionMap.put(VMNAME, parseToList(line.getOptionValue(VMNAME)));
      optionMap.put(DOMAIN, parseToList(line.getOptionValue(DOMAIN)));
      optionMap.put(VMTYPE, parseToList(line.getOptionValue(VMTYPE)));

      IcUnprotect cpu = new IcUnprotect();
      Console console = System.console();
      // Without a console, for example when input is piped, the program cannot read the password
      // and exits with status 0.
      if (console == null) {
        System.out.println("console required to read passwords"); //NOPMD
        System.exit(0);
      }
      // The password is read without echo and turned into a String only for the exec call.
      char[] password = console.readPassword("Please enter vCenter Password");

      cpu.exec(line.getOptionValue("action"), line.getOptionValue("vc"),
          line.getOptionValue("uid"), new String(password),
          line.getOptionValue("clientId"), line.hasOption("includeFolders"),
          line.hasOption("skipCertVeri"), optionMap);

      // Only the char array is blanked; the String passed to exec is not changed.
      Arrays.fill(password, ' ');
    } catch (Exception e) {
      // Reached for parse errors and other failures in main's own code, and always followed by the
      // usage text.
      log.error(e);
      HelpFormatter formatter = new HelpFormatter();
      formatter.setWidth(10000);
      // A null comparator prints the options in the order they were added above and not in
      // alphabetical order.
      formatter.setOptionComparator(null);
      formatter.printHelp("icunprotect.cmd", "\nUnprotect specified Internal VMs for ClonePrep", options,
                          "\n* Required arguments\n\n If no action is provided, then do unprotect.\n\n If no clientId is provided then protection will "
                          + "be removed from all ClonePrep VMs in all datacenters", true);
    }
  }
}
