/*
 * Lists the property value evaluators by name, each constant holding its implementation class,
 * which callers read through getEvaluatorClass. The only constant, oracle_wallet, maps to the
 * evaluator class imported from the crypt package.
 */
package oracle.goldengate.util;

import oracle.goldengate.util.crypt.OracleWalletPropValueEvaluator;

public enum PropertyValueEvaluators {
	oracle_wallet(OracleWalletPropValueEvaluator.class);

	private Class evaluatorClass;

	private PropertyValueEvaluators(Class evaluatorClass) {
		this.evaluatorClass = evaluatorClass;
	}

	public Class getEvaluatorClass() {
		return evaluatorClass;
	}
}
