// Stand-in for NeuroSky's NskAlgoProfile (com.neurosky.AlgoSdk): the user profile handed to the
// algorithm SDK.
package com.neurosky.AlgoSdk;

import java.util.Date;

public class NskAlgoProfile {

    public String name;
    /** cm */
    public int height;
    /** kg */
    public int weight;
    /** true = female */
    public boolean gender;
    public Date dob;
}
