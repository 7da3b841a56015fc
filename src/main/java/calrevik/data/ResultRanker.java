package calrevik.data;

import java.util.Enumeration;

import calrevik.lang.SafirMatch;
import calrevik.util.DateConverter;

/**
 * Keeps information needed to calculate result weight (i.e. "score").
 *
 */
public class ResultRanker {

	private float contentWeight      =  1.22f;
	private float sequenceWeight     =  1.00f;
	private float titleWeight        =  1.42f;
	private float abstractFallbackWeight     =  0.80f; // used when the title scores nothing
	private float abstractWeight     =  0.70f;
	private float operatorFallbackWeight     =  0.50f;
	private float bodyWeight         =  0.90f;
	private float abstractComboWeight =  0.66f; // used when the title scores something
	private float bodyComboWeight    =  0.54f;  // used when title or abstract score something
	private float titleScale         =  1.22f;
	private float combineScale       =  1.2f; // boost between two partial results
	private SafirMatch matcher;
	private DateConverter dateConverter = new DateConverter();

	/**
	 *
	 * @see #ResultRanker(float, float)
	 */
	public ResultRanker() {
	}

	/**
	 * Constructor.
	 *
	 * @param cw The weight applied to the ranking based on content.
	 * @param sw The weight applied to the ranking based on sequence number.
	 */
	public ResultRanker(float cw, float sw) {
		// Only the content and sequence weights can be set here; every other weight keeps its
		// field default.
		contentWeight = cw;
		sequenceWeight = sw;
	}


	/**
	 * Calculates how well a result matches a query.
	 *
	 *
	 * - The attributes are matched against the corresponding constraint.
	 * - The fulltext and title constraints are checked against the title,
	 *   abstract and body attributes.
	 *
	 * - The scoring uses a number of weights (see class data members)
	 *   to reflect how different constraint and attribute types should
	 *   be valued.
	 *
	 * - The final result is scaled with a result sequence number,
	 *   but since this is done as an avarage of the weight
	 *   based on sequence and the weight based on the content scoring
	 *   it may still be returned as < 100%.
	 *
	 * - The weight is capped at 100%.
	 *
	 * @param result The result to calculate weight of.
	 * @param query The query that has been used to get the result.
	 * @return The score of the result.
	 * @throws DataException If the query has no constraints.
	 */
	public int rank(Result result, Query query) throws DataException {
		// The matcher is created on first use and then kept. The finally block cleans it up after
		// every call, including when ranking throws a DataException.
		try {
			if (matcher == null) {
				matcher = new SafirMatch();
			}

			return rankConstraints(result, query);
		} finally {
			if (matcher != null) matcher.explicitCleanUp();
		}
	}



	/**
	 * Dispatches the result on each of its named attributes to score.
	 */
	private int rankConstraints(Result result, Query query) throws DataException {

		Enumeration constraints = query.getConstraints();
		int tally = 0;

		// A null enumeration and an empty one are both rejected below. The four named constraints
		// are fetched by name first and skipped in the loop, so each constraint counts once.
		if (constraints!=null && constraints.hasMoreElements()) {
			
			Constraint c = query.getConstraint("title");
			// Title runs first, so its scaled score seeds the tally. While the tally is still 0,
			// combineScores passes the next score through unchanged.
			if (c!=null) tally = Math.round(titleScale*scoreFulltext(result, c));

			c = query.getConstraint("abstract");
			if (c!=null) tally = combineScores(tally, scoreAbstract(result, "abstract", c));
			
			c = query.getConstraint("body");
			if (c!=null) tally = combineScores(tally, scoreAbstract(result, "body", c));
			
			c = query.getConstraint(DataConstants.FULLTEXT_ATTR_NAME);
			if (c!=null) tally = combineScores(tally, scoreFulltext(result, c));
			
			Constraint constraint;
			String name;
			while (constraints.hasMoreElements()) {
				constraint = (Constraint)constraints.nextElement();
				name = constraint.getName();
				if (name.equals("title") ||
					name.equals("abstract") ||
					name.equals("body") ||
					name.equals(DataConstants.FULLTEXT_ATTR_NAME)) continue;
				tally = combineScores(tally, scoreBody(result, name, constraint));
			}
			
		}
		else {
			throw new DataException("Unable to rank a result against an empty list of constraints");
		}
		
		return blendScore(result, tally);
	}


	private int blendScore(Result result, int constraintScore) {
		// This averages content and position and caps the result at 100. Example: constraint score
		// 50 and sequence number 0 give (50*1.22 + 70*1.00)/2 = 65.5, truncated to 65.
		return (int)Math.min((constraintScore*contentWeight + sequenceFactor(result)*sequenceWeight)/2f, 100f);
	}


	/**
	 * Fulltext constraints has to be checked ok against any of the fields.
	 * (Regardless of the operator - even the default) 
	 * Weight the field check depending on whether it is title, abstract or
	 * body per see.
	 */  
	private int scoreFulltext(Result result, Constraint constraint) {
		int score = 0;

		// Each field adds to a running score. Abstract and body use the lighter combo weights when
		// something has already scored, and the fallback weights while the score is still 0.
		score = Math.round(titleWeight*scoreAttribute(result, "title", constraint));

		// uding the fallback lightens the weight
		if (score==0) score = Math.round(abstractFallbackWeight*scoreAttribute(result, "abstract", constraint));
		else score += Math.round(abstractComboWeight*scoreAttribute(result, "abstract", constraint));

		if (score==0) score = Math.round(abstractWeight*scoreAttribute(result, "body", constraint));
		else score += Math.round(bodyComboWeight*scoreAttribute(result, "body", constraint));

		// The whole result is matched only when all three fields scored 0 and the operator is 1.
		if (score==0 && constraint.getOp() == 1) {
			score = Math.round(operatorFallbackWeight*scoreOperatorMatch(result, constraint));
		}
			
		return score;
	}

	/**
	 * Abstract and body constraints have to be checked against the corresponding
	 * attribute. If that scores nothing and the operator is 1, the whole result
	 * is matched instead.
	 */  
	private int scoreAbstract(Result result, String name, Constraint constraint) {
		int score = Math.round(abstractWeight*scoreAttribute(result, name, constraint));
		if (score==0 && constraint.getOp() == 1) {
			score = Math.round(operatorFallbackWeight*scoreOperatorMatch(result, constraint));
		}
		return score;
	}

	/**
	 * Constraints on other attributes have to be checked against the corresponding
	 * attribute. If that scores nothing and the operator is 1, the whole result
	 * is matched instead.
	 */  
	private int scoreBody(Result result, String name, Constraint constraint) {
		int score = Math.round(bodyWeight*scoreAttribute(result, name, constraint));
		if (score==0 && constraint.getOp() == 1) {
			score = Math.round(operatorFallbackWeight*scoreOperatorMatch(result, constraint));
		}
		return score;
	}

	/**
	 * The operator match is the last resort to check matching for a result.
	 * It matches the compact string representation of the whole result
	 * against the eval for the constraint.
	 */  
	private int scoreOperatorMatch(Result result, Constraint constraint) {
		// matcher is set only inside rank, so this and scoreAttribute may only run while rank is
		// running.
		return matcher.matches(result.toCompactString(),constraint.toEval());
	}
	
	/**
	 * Find out how well an atttribute matches a Constraint.
	 * Returns 0 if the result has no attribute with the given name.
	 */
	private int scoreAttribute(Result result, String name, Constraint constraint) {

		Attribute attrib = result.getAttribute(name);

		if (attrib == null) {
			return 0;
		}

		return matcher.matches(
			attrib.getValue(), 
			constraint.toEval());
	}


	/**
	 * Returns the average of two scores scaled by combineScale.
	 * If the first score is 0 the second one is returned unchanged.
	 */
	private int combineScores(int score1, int score2) {
		if (score1 == 0) return score2;
		// Example: 40 and 60 give round(1.2*0.5*100) = 60. A second score of 0 still shrinks the
		// tally, so 40 becomes 24.
		return (int)Math.round(combineScale *0.5*(score1 + score2));
	}

	/**
	 * Returns a score between 24 and 70 that decreases with the sequence number of the result.
	 * The factor is 3/ln(20*nr), limited to the range [0.35..1].
	 */
	private int sequenceFactor(Result result) {
		// The +1 keeps sequence number 0 away from ln 0. Examples: number 0 gives 3/ln 20 ≈ 1.00,
		// so 70; number 9 gives 3/ln 200 ≈ 0.57, so 39. The 0.35 floor applies from number 263 on,
		// giving 24.
		int nr = result.getSequenceNumber() + 1;
		double divisor = 3d;
		double factor = divisor/Math.log(nr*20);
		if (factor > 1) factor = 1;
		else if (factor < 0.35) factor = 0.35;

		return (int)(factor*70d);
	}

}
