/*
 * Holds the reply that ReputationRequest.parseResponse builds with Gson, which fills these private
 * fields directly, as no setters exist. Each ReputationValues pairs a FingerPrint with a Score
 * holding a float and a list of check maps.
 */
package com.dalnozo.sdk.trustnet;

import java.util.List;
import java.util.Map;

public class ReputationResponse extends TrustNetServiceResponse {
	
	private ReputationValues[] reputationValues;
	
	public ReputationValues[] getReputationValues(){
		return this.reputationValues;
	}

	public class ReputationValues {
		private FingerPrint fingerprint;
		private Score reputation;
		
		public FingerPrint getFingerprint() {
			return fingerprint;
		}
		
		public Score getScore() {
			return reputation;
		}
		
		public class Score {
			private List<Map<String, Object>> checks;
			private float score;			
			
			public List<Map<String, Object>> getChecks() {
				return checks;
			}
			
			public float getScore() {
				return score;
			}
		}
	}


}
