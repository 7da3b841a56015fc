package calrevik.adapter.tool;

import java.util.ArrayList;
import java.util.Iterator;

import calrevik.adapter.tool.tester.QueryArguments;
import calrevik.data.Constraint;

/**
 * Holds a named query for the tester. addConstraint keeps at most one constraint per attribute
 * name. The wrapper arguments are stored apart from otherParams and merged back by argsToString.
 */
public class AntQuery {

	private String name;

	private ArrayList constraints;

	/**
	 * @uml.property  name="backend"
	 */
	private String backend=null;

	private String loginName=null;

	private String loginPwd=null;

	private boolean empty = false;

	/**
	 * @uml.property  name="trace"
	 */
	private boolean trace = false;


	private String token = "";

	/**
	 * @uml.property  name="otherParams"
	 */
	private String otherParams="";

	public AntQuery(String name) {
		this(name, null);
	}

	/**
	 * The constraints are copied into a new list, so adding or removing on either object leaves
	 * the other unchanged. The Constraint objects themselves are shared.
	 */
	public AntQuery(AntQuery copy) {
		this(copy.getName(), copy.constraints.toArray());
		setBackend(copy.getBackend());
		setLoginName(copy.getLoginName());
		setLoginPwd(copy.getLoginPwd());
		setOtherParams(copy.getOtherParams());
		setEmpty(copy.isEmpty());
		setTrace(copy.isTrace());
		setToken(copy.getToken());
	}

	/**
	 * Elements that are not a Constraint are dropped silently. A null terms array gives an empty
	 * list.
	 */
	private AntQuery(String name, Object[] terms) {
		this.name = name;
		constraints = new ArrayList(3);
		if (terms!=null)
			for (int i=0;i<terms.length;i++) 
				if (terms[i] instanceof Constraint)
					constraints.add(terms[i]);
	}

	public String getName() {
		return name;
	}

	/**
	 * Stores the given list itself, not a copy. A null list makes the other constraint methods
	 * throw NullPointerException.
	 */
	public void setConstraints(ArrayList newConstraints) {
		constraints = newConstraints;
	}

	public Iterator getConstraints() {
		return constraints.iterator();
	}
	
	public String getConstraintsAsString() {  
		Iterator consIt = constraints.iterator();
		StringBuffer res=new StringBuffer();
		while(consIt.hasNext()){
			Constraint cons=(Constraint)consIt.next();
			res.append("{"+cons.getName()+","+cons.getOpName()+",'"+cons.getValue()+"'}");
		}
		return res.toString();
		
	}

	/**
	* Remove a constraint in list
	* @param name constraint to remove
	*/
	public void removeConstraint(String name) {
		Iterator it= getConstraints();
		while (it.hasNext()){
			Constraint constraint = (Constraint) it.next();
			// Removes every constraint with that name, not just the first.
			if(constraint.getName().equals(name)){
				it.remove();
			}
		}
	}

	/**
	* Add a constraint in list. If constraint for this attribute already exists
	* replaces it.
	* @param constraint the constraint to add
	*/
	public void addConstraint(Constraint constraint) {
		if (constraint != null) {
			String name = constraint.getName();
			Iterator it= getConstraints();

			while (it.hasNext()){
				Constraint constr = (Constraint) it.next();
				// Drops every existing entry with the same name before appending, so a replacing
				// constraint moves to the end of the list.
				if(constr.getName().equals(name)){
					it.remove();
				}
			}
			constraints.add(constraint);
		}
	}

	/**     
	 * @return  the backend
	 * @uml.property  name="backend"
	 */
	public String getBackend() {
		return backend;
	}

	/**     
	 * Empty string => null
	 * @param backend  the backend to set
	 * @uml.property  name="backend"
	 */
	public void setBackend(String backend) {
		if(backend != null && backend.length() ==0)  {
			this.backend = null;
		} else {
			this.backend = backend;
		}
	}

	public boolean isEmpty() {
		return empty;
	}

	public void setEmpty(boolean empty) {
		this.empty = empty;
	}

	public String getLoginName() {
		return loginName;
	}

	/**
	 * Empty string => null
	 */
	public void setLoginName(String loginName) {
		if(loginName != null && loginName.length() == 0) {
			this.loginName = null;
		} else {
			this.loginName = loginName;
		}
	}

	public String getLoginPwd() {
		return loginPwd;
	}

	/**
	 * Empty string => null
	 */
	public void setLoginPwd(String loginPwd) {
		if(loginPwd != null && loginPwd.length()==0) {
			this.loginPwd = null;
		} else {
			this.loginPwd = loginPwd;
		}
	}

	/**     
	 * @return  the trace
	 * @uml.property  name="trace"
	 */
	public boolean isTrace() {
		return trace;
	}

	/**     
	 * @param trace  the trace to set
	 * @uml.property  name="trace"
	 */
	public void setTrace(boolean trace) {
		this.trace = trace;
	}

	/**
	 * Set the other query parameters.
	 * 
	 * @param otherParams  the otherParams to set
	 * @throws IllegalArgumentException
	 *           In case of invalid non-compulsory wrapper query parameters
	 * @uml.property  name="otherParams"
	 */
	public void setOtherParams(String otherParams) throws IllegalArgumentException {
		if (this.otherParams != null) {
			// parse the script : if script is incorrect, an IllegalArgumentException will be thrown
			QueryArguments qa = new QueryArguments();
			qa.parseQueryArgs(otherParams);
		}
		// Assigned only after parsing succeeds, so an IllegalArgumentException leaves the previous
		// value in place.
		this.otherParams = otherParams;
	}

	/**     
	 * @return  the otherParams
	 * @uml.property  name="otherParams"
	 */
	public String getOtherParams() {
		return otherParams;
	}
	
	/**
	 * Parses the non-compulsory parameters of the query (called argString or scriptString)
	 * in syntax.
	 * @param argString
	 */
	public void parseQueryArgs(String argString) {
  	  // The trace, login, empty and wrapper arguments go into their own fields, and only the
  	  // remaining arguments are written back into otherParams. Unlike the setters, empty login or
  	  // backend strings are stored as returned, with no empty-to-null rule.
  	  QueryArguments qa = new QueryArguments();
  	  qa.parseQueryArgs(argString);
  	  trace = qa.isTrace();
  	  loginName = qa.getLoginName();
  	  loginPwd = qa.getLoginPassword();
  	  empty = qa.isEmpty();
  	  backend = qa.getWrapperName();
  	  // there is nothing to do with the pause argument since we don't use it in AntQuery
  	  qa.setTrace(false);
  	  qa.setLoginName(null);
  	  qa.setLoginPassword(null);
  	  qa.setEmptyArg(false);
  	  qa.setWrapperName(null);
  	  otherParams = qa.writeQueryArgs();
  }
    
	/**
	 * Parse and write separately the parameters of the
	 * query (called argString or scriptString) in syntax.
	 */
  public String argsToString() {
    // Reverses parseQueryArgs. The field values set after parsing take the place of any same-named
    // arguments still present in otherParams.
    QueryArguments qa = new QueryArguments();
    if (otherParams != null)
      qa.parseQueryArgs(otherParams);
    qa.setTrace(trace);
    qa.setLoginName(loginName);
    qa.setLoginPassword(loginPwd);
    qa.setEmptyArg(empty);
    qa.setWrapperName(backend);
    return qa.writeQueryArgs();
  }
  
  /**
   * Returns the token associated to query
   */
  public String getToken() {
    return token;
  }

  /**
   * Set the token
   */
  public void setToken(String token) {
    this.token = token;
  }
}
