/*
 * Labels a test context as deployed or undeployed, each constant carrying its display prefix.
 */
package com.cyrivo.agent.context;

public enum ContextType {

	DeployedTest("Deploted Test"), UndeployedTest("Undeployed Test");

	private String prefix;

	private ContextType(String prefix_) {
		this.prefix = prefix_;
	}

	public String getPrefix() {
		return this.prefix;
	}

}
