/*
 * Defines a checked exception for LDAP operations, plus shared Chinese message strings that
 * callers can pass to the message constructor.
 */
package org.zalrorex.ldap;

/**
 * Extends Exception rather than RuntimeException, so callers must catch it or declare it.
 */
public class LdapException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Messages for connection, server, authentication, entry, DN, schema, attribute, delete,
     * search and modify failures; the class never attaches any of them itself.
     */
    public final static String LDAPCONNECT_ERROR = "LDAP服务器连接失败";
    public final static String LDAPSERVER_ERROR = "不知名的LDAP服务器或端口错误";
    public final static String LDAPAUTHENTICATION_ERROR = "LDAP认证错误";
    public final static String LDAPENTRY_ALREADYEXISTS = "ENTRY已经存在";
    public final static String LDAPDN_ERROR = "指定dn不存在";
    public final static String LDAPDN_INVALID = "指定dn为非法格式";
    public final static String LDAPSCHEMAL_ERROR = "与ldap定义的SCHEMA冲突";
    public final static String LDAPATTRIBUTEUNFINED_ERROR = "属性未定义";
    public final static String LDAPATTRIBUTENO_ERROR = "DN中没有指定的属性";
    public final static String LDAP_DELSUBTREE_ERROR = "删除带有子树的节点";
    public final static String LDAPDEL_ERROR = "LDAP删除错误";
    public final static String LDAPSEARCH_ERROR = "查询LDAP时发生错误";
    public final static String LDAPATTRIBUTEINUSE_ERROR = "属性在使用";
    public final static String LDAPMODIFY_ERROR = "修改LDAP时发生的其它错误";
    public final static String LDAPATTRIBUTEINVALID_ERROR = "属性值不合法";
    public final static String LDAPATTRIBUTEVALUENO_ERROR = "属性中没有指定的值";

    /**
     * User-level messages about whether a user already exists.
     */
    public final static String USERALREAYEXIST_ERROR = "用户已经存在";
    public final static String USERNOTEXIST_ERROR = "不存在此用户";

    /**
     * Leaves the message null, as Exception's no-argument constructor does.
     */
    public LdapException() {

    }

    /**
     * getMessage returns this text.
     */
    public LdapException(String msg) {
        super(msg);
    }
}
