/*
 * Returns the name before each "=" in a query string, so "a=1&b=2" gives [a, b]; input with no "="
 * gives null.
 */
package talvivan.mobile.util;

import java.util.ArrayList;

public class QueryParseUtil {
	
	public static ArrayList<String> getQueryParamNames(String input) {
		ArrayList<String> result = new ArrayList<String>();
		int start = 0;
		int end = input.indexOf("=");
		if(end == -1){
			return null;
		}
		while(end != -1){
			result.add(input.substring(start, end));
			
			start = input.indexOf("&", end);
			if(start == -1){
				break;
			}
			start++;
			end = input.indexOf("=",start);
		}
		
		return result;
	}

}
