/*
 * Holds one signature in a tree of signatures: each node keeps its SignerInfo, the Certificato
 * built from it by IBSVerificaFirma.toCertificato, and that certificate's CN as the signer name.
 * Child nodes sit in an array that grows by one slot on each add.
 */
package it.dornetro.IBSignLib.classes;

import com.cryptware.jdigitsign.SignerInfo;

public class TreeNodeCert {
	
	private SignerInfo value;
	/**
	 * Starts as an empty array, so a new node reports zero children instead of failing on null.
	 */
	private TreeNodeCert [] children = new TreeNodeCert[] {};
	private String firmatario;
	private Certificato cert;
	
	public TreeNodeCert() {
		super();
		this.children = new TreeNodeCert[] {};
	}
	
	public TreeNodeCert(SignerInfo s_info) {
		super();
		this.value = s_info;
		this.cert = IBSVerificaFirma.toCertificato(s_info, null);
		this.setFirmatario(cert.getValue("CN"));
	}
	
	/**
	 * Passes controfirma on to toCertificato, where the one-argument constructor passes null.
	 */
	public TreeNodeCert(SignerInfo s_info,String controfirma) {
		super();
		this.value = s_info;
		this.cert = IBSVerificaFirma.toCertificato(s_info,controfirma); 
		this.setFirmatario(cert.getValue("CN"));
	}	

	/**
	 * Each call copies the whole array into a new one a slot longer. With two children, the old
	 * two go to indexes 0 and 1 and c goes to index 2.
	 */
	public void addChildren( TreeNodeCert c ) { 
		TreeNodeCert[]  tmp;
		tmp = new TreeNodeCert[children.length + 1];
	    System.arraycopy(children, 0, tmp, 0, children.length);
	    tmp[children.length] = c;
	    children = tmp;
	    tmp = null;
	}

	public int getChildrenCount() {
		return getChildren().length;
	}
	
	/**
	 * A pos outside 0 to count minus one throws ArrayIndexOutOfBoundsException.
	 */
	public TreeNodeCert getOneChildren(int pos) { 
		return children[pos];
	}
	
	public SignerInfo getValue() {
		return value;
	}

	public void setValue(SignerInfo value) {
		this.value = value;
	}

	/**
	 * Returns the node's own array, so changes to its elements change this node.
	 */
	public TreeNodeCert[] getChildren() {
		return children;
	}

	public void setChildren(TreeNodeCert[] children) {
		this.children = children;
	}

	public String getFirmatario() {
		return firmatario;
	}

	public void setFirmatario(String firmatario) {
		this.firmatario = firmatario;
	}
	
	public Certificato getCert() {
		return cert;
	}

	public void setCert(Certificato cert) {
		this.cert = cert;
	}

}
