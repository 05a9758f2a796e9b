/*
 * Applies one directory change (create, delete, or add, replace or remove attributes on an entry)
 * described by an LDAPTaskDefinition, through a Spring LdapTemplate built from the remote system's
 * credentials when the task is constructed. The constructor must succeed before doExecute runs,
 * since every operation goes through that template. Each operation turns the definition's cn into
 * a distinguished name with buildDn, then issues a single bind, unbind or modifyAttributes call.
 * Failures during execution are returned as an unsuccessful response rather than thrown.
 */
package com.zenmedex.wfexecutor.tasks;

import com.zenmedex.WorkflowRunException;
import com.zenmedex.api.wf.tasks.LDAPTaskDefinition;
import com.zenmedex.api.wf.tasks.LdapChangeType;
import com.zenmedex.api.wf.tasks.TaskDefinition;
import com.zenmedex.wfexecutor.DagExecutionContext;
import com.zenmedex.wfexecutor.api.TaskExecutionResponse;
import com.zenmedex.wfexecutor.remote.LDAPCredentials;
import com.zenmedex.wfexecutor.tasks.tasklogger.TaskLogger;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.springframework.ldap.core.DirContextAdapter;
import org.springframework.ldap.core.LdapTemplate;
import org.springframework.ldap.core.support.DefaultDirObjectFactory;
import org.springframework.ldap.core.support.LdapContextSource;
import org.springframework.ldap.support.LdapNameBuilder;

public  class LDAPCommandsTask  extends BaseTask {
  private LdapTemplate ldapTemplate;
  /**
   * Maps the three attribute change types to JNDI modification codes; ADD and DELETE are absent
   * because they use bind and unbind instead of modifyAttributes.
   */
  private static final Map<LdapChangeType, Integer> changeTypeMap = new HashMap<>();

  static {
    changeTypeMap.put(LdapChangeType.ADD_ATTRIBUTES, DirContext.ADD_ATTRIBUTE);
    changeTypeMap.put(LdapChangeType.REMOVE_ATTRIBUTES, DirContext.REMOVE_ATTRIBUTE);
    changeTypeMap.put(LdapChangeType.REPLACE_ATTRIBUTES, DirContext.REPLACE_ATTRIBUTE);
  }

  /**
   * Throws WorkflowRunException when credentials are null or the template cannot be set up, so a
   * constructed task always has a template assigned.
   */
  public LDAPCommandsTask(final TaskDefinition taskDefinition,
                          final Map<String, String> wfEnvVars,
                          final LDAPCredentials ldapCredentials,
                          final TaskLogger taskLogger) throws WorkflowRunException {
    super(taskDefinition, wfEnvVars, taskLogger);
    initialize((LDAPTaskDefinition) taskDefinition, ldapCredentials);
  }

  /**
   * Based on the Ldap credentials provided, establish the connection to the directory.
   *
   * @throws WorkflowRunException thrown when connection could not be made to remote system.
   */
  private void initialize(final LDAPTaskDefinition ldapTaskDefinition,
                          final LDAPCredentials ldapCredentials)
    throws WorkflowRunException {
    if (ldapCredentials == null) {
      // Fails before any context source is built, naming the remote system id from the definition.
      throw new WorkflowRunException(
        WorkflowRunException.WFRunExceptionType.CREDENTIALS_NOT_FOUND,
        "Credentials to connect to remote system: "
          + ldapTaskDefinition.getLdapRemoteSystemId()
          + " not found");
    }
    LdapContextSource contextSource = new LdapContextSource();
    contextSource.setUrl(ldapCredentials.getUrl());
    // Names built by buildDn are resolved under this base by the context source.
    contextSource.setBase(ldapCredentials.getBase());
    contextSource.setUserDn(ldapCredentials.getUserDn());
    contextSource.setPassword(ldapCredentials.getPassword());
    try {
      // afterPropertiesSet finishes and checks the source configuration; any exception from these
      // steps is wrapped as REMOTE_SYSTEM_NOT_SUPPORTED with the cause kept.
      contextSource.setDirObjectFactory(DefaultDirObjectFactory.class);
      contextSource.afterPropertiesSet();
      ldapTemplate = new LdapTemplate(contextSource);
      taskLogger.logInfo("Initialized LDAP Template");
    } catch (Exception e) {
      taskLogger.logError("Failed to initialize LDAP template. Could not connect to remote system, error: "
        + e.getMessage());
      throw new WorkflowRunException(
        WorkflowRunException.WFRunExceptionType.REMOTE_SYSTEM_NOT_SUPPORTED,
        "Could not connect to remote system: " + e.getMessage(), e
      );
    }
  }

  /**
   * Executes the LDAP operation
   */
  @Override
  public TaskExecutionResponse doExecute(final DagExecutionContext context, final TaskDefinition taskDefinition) {
    LDAPTaskDefinition ldapTaskDefinition = (LDAPTaskDefinition) taskDefinition;
    // Replaces null attributes with an empty list on the definition itself, so later steps iterate
    // an empty list.
    if (ldapTaskDefinition.getAttributes() == null) {
      ldapTaskDefinition.setAttributes(new ArrayList<>());
    }
    taskLogger.logInfo("Ldap Operation=" + ldapTaskDefinition.getChangeType());
    try {
      switch (ldapTaskDefinition.getChangeType()) {
        case ADD:
          createObject(ldapTaskDefinition);
          break;
        case ADD_ATTRIBUTES:
        case REPLACE_ATTRIBUTES:
        case REMOVE_ATTRIBUTES:
          modifyObject(ldapTaskDefinition, ldapTaskDefinition.getChangeType());
          break;
        case DELETE:
          deleteObject(ldapTaskDefinition);
          break;
        // A change type not listed here makes no directory call and still reports success.
        default:
          break;
      }
      return TaskExecutionResponse.builder().succeeded(true).build();
    } catch (Exception e) {
      taskLogger.logError("Failed operation" + e);
      return TaskExecutionResponse.builder().exception(e).succeeded(false).build();
    }
  }

  /**
   * Deletes a directory person/group/OUs
   */
  private void deleteObject(final LDAPTaskDefinition ldapTaskDefinition) {
    taskLogger.logInfo("DeleteObject CN={}" + ldapTaskDefinition.getCn());
    ldapTemplate.unbind(buildDn(ldapTaskDefinition.getCn()));
    taskLogger.logInfo("DeleteObject Status= Success,  CN={" + ldapTaskDefinition.getCn() + "}");
  }

  /**
   * Modifies any attributes of ldap object based on the associated operation
   */
  @SuppressWarnings("ConstantConditions")
  private void modifyObject(final LDAPTaskDefinition ldapTaskDefinition, final LdapChangeType changeType) {
    taskLogger.logInfo("ModifyObject CN=" + ldapTaskDefinition.getCn());
    List<ModificationItem> modificationItems = new ArrayList<>();
    if (ldapTaskDefinition.getAttributes() != null) {
      ldapTaskDefinition.getAttributes().forEach(
        taskAttribute -> modificationItems.add(new ModificationItem(changeTypeMap.get(changeType), new BasicAttribute(taskAttribute.getName(), taskAttribute.getValue())))
      );
    }
    // With no attributes an empty array is sent.
    ldapTemplate.modifyAttributes(buildDn(ldapTaskDefinition.getCn()), modificationItems.toArray(new ModificationItem[0]));
    taskLogger.logInfo("ModifyObject Status={Success} CN=" + ldapTaskDefinition.getCn());
  }

  /**
   * Creates an ldap object
   */
  private void createObject(final LDAPTaskDefinition ldapTaskDefinition) {
    taskLogger.logInfo("CreateObject CN={" + ldapTaskDefinition.getCn() + "}");
    Name dn = buildDn(ldapTaskDefinition.getCn());
    DirContextAdapter context = new DirContextAdapter(dn);
    // Sets the cn attribute to the definition's cn exactly as given, even when that is a full DN;
    // an attribute named cn in the list overwrites it in mapToContext.
    context.setAttributeValue("cn", ldapTaskDefinition.getCn());
    mapToContext(ldapTaskDefinition, context);
    // Attributes travel inside the adapter, so null is passed for the separate attribute set.
    ldapTemplate.bind(dn, context, null);
    taskLogger.logInfo("CreateObject Status={Success} CN={" + ldapTaskDefinition.getCn() + "}");
  }

  /**
   * Build the complete DN based on CN. If there isn't a complete DN then create a DN
   * starting at the root.
   */
  private Name buildDn(final String cn) {
    try {
      // Parses cn as an LDAP name; a plain value such as "John Smith" has no '=' and throws
      // InvalidNameException, reaching the fallback below.
      Name name = new LdapName(cn);
      Enumeration<String> namesEnum = name.getAll();
      LdapNameBuilder nameBuilder = LdapNameBuilder.newInstance();
      // getAll yields RDNs starting from the rightmost and the builder appends each in turn, so
      // "cn=John,ou=People" is rebuilt in its original order.
      while (namesEnum.hasMoreElements()) {
        String namePart = namesEnum.nextElement();
        if (namePart.lastIndexOf('=') != -1) {
          String[] nameParts = namePart.split("=", 2);
          // Splits at the first '=' only and unescapes the value, so "cn=Smith\, J" adds cn with
          // value "Smith, J", which the builder escapes again.
          nameBuilder.add(nameParts[0], Rdn.unescapeValue(nameParts[1]));
        }
      }
      return nameBuilder.build();
    } catch (InvalidNameException e) {
      // The whole input becomes a single cn RDN, e.g. "John Smith" gives cn=John Smith.
      return LdapNameBuilder
        .newInstance()
        .add("cn", cn)
        .build();
    }
  }

  /**
   * Add or modify attributes of an ldap object
   */
  @SuppressWarnings("ConstantConditions")
  private void mapToContext(final LDAPTaskDefinition ldapTaskDefinition, final DirContextAdapter context) {
    if (ldapTaskDefinition.getAttributes() != null) {
      ldapTaskDefinition.getAttributes().forEach(
        taskAttribute -> context.setAttributeValue(taskAttribute.getName(), taskAttribute.getValue())
      );
    }
  }

}
