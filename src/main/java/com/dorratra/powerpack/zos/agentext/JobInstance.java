/*
 * Keeps, for one job, a start and an end reading of cumulative CPU, specialty-processor, paging,
 * storage and I/O counters, and turns each pair into a per-pass delta. A pass runs in order: the
 * Start setters record the opening counters, the Stop setters record the closing ones, the delta
 * getters subtract them, and setNextPassValues then copies every end value over its start so the
 * next pass measures only new growth. Most delta getters clamp a negative difference to zero, so a
 * counter that goes backwards reports no activity rather than a negative figure.
 * restoreSwappedOutValues rewinds selected end values so their deltas read zero.
 */
package com.dorratra.powerpack.zos.agentext;

/**
 * Has no synchronization of its own; its whole state is the identifying strings plus the start/end
 * field pairs, which the setters, getters and the two roll-over methods all read and write
 * directly.
 */
public class JobInstance {
	
	//  Pass number, set via set_PassNum
	long m_passNum = 0;
	
	// Agent tag name
	String m_TagName = "";
	
	// Swap state of the job
	public String m_Swapstate = "";
	
	// Job name
	String  m_jobName = "";
	
	// ASCB ID
	String  m_jAscbId = "";

	// ASCB number
	int  m_AscbNum =0;
	
	//  Processor times captured at start and end of each pass
	public long m_jstart_TotalProcessorTime = 0;  //  Accumulate just for start and end 
	/**
	 * End reading; get_Total_DeltaProcessorTime subtracts the start reading from it, and
	 * get_Srb_DeltaProcessorTime also uses this pair together with the TCB pair.
	 */
	public long m_jend_TotalProcessorTime = 0;    //  Accumulate just for start and end 
	public long m_jstart_TcbProcessorTime = 0;    //  Accumulate just for start and end 
	public long m_jend_TcbProcessorTime = 0;      //  Accumulate just for start and end 
	/**
	 * The SRB pair is recorded and rolled forward by setNextPassValues, but the SRB delta getter
	 * derives its result from the total and TCB pairs instead of reading these two fields.
	 */
	public long m_jstart_SrbProcessorTime = 0;    //  Accumulate just for start and end 
	public long m_jend_SrbProcessorTime = 0;      //  Accumulate just for start and end 
	public long m_jstart_TotalZAAPTime = 0;       //  Accumulate just for start and end 
	public long m_jend_TotalZAAPTime = 0;         //  Accumulate just for start and end
	public long m_jstart_TotalZIIPTime = 0;       //  Accumulate just for start and end 
	public long m_jend_TotalZIIPTime = 0;         //  Accumulate just for start and end
	
	// Raw zAAP time
	public long m_jstart_zAAP_RawTime = 0;         //  Accumulate just for start and end
	public long m_jend_zAAP_RawTime = 0;         //  Accumulate just for start and end
	
	// zAAP CPU time
	public long m_jstart_zAAP_CpuTime = 0;         //  Accumulate just for start and end
	public long m_jend_zAAP_CpuTime = 0;         //  Accumulate just for start and end
	
	// zAAP SVC time
	public long m_jstart_zAAP_SvcTime = 0;         //  Accumulate just for start and end
	public long m_jend_zAAP_SvcTime = 0;         //  Accumulate just for start and end
	
	// zAAP ratio used to normalize CPU time
	public long m_jstart_zAAP_Ratio = 0;         //  Accumulate just for start and end
	public long m_jend_zAAP_Ratio = 0;         //  Accumulate just for start and end

	
	// Raw zIIP time
	public long m_jstart_zIIP_RawTime = 0;         //  Accumulate just for start and end
	public long m_jend_zIIP_RawTime = 0;         //  Accumulate just for start and end
	
	// zIIP CPU time
	public long m_jstart_zIIP_CpuTime = 0;         //  Accumulate just for start and end
	public long m_jend_zIIP_CpuTime = 0;         //  Accumulate just for start and end
	
	// zIIP SVC time
	public long m_jstart_zIIP_SvcTime = 0;         //  Accumulate just for start and end
	public long m_jend_zIIP_SvcTime = 0;         //  Accumulate just for start and end
	
	// zIIP ratio used to normalize CPU time
	public long m_jstart_zIIP_Ratio = 0;         //  Accumulate just for start and end
	public long m_jend_zIIP_Ratio = 0;         //  Accumulate just for start and end	
	
	
	/**
	 * These counters are int, so each long handed to their setters is narrowed with an (int) cast,
	 * keeping only the low 32 bits of values beyond the int range.
	 */
	int m_jstart_TotalIoCount = 0;
	int m_jend_TotalIoCount = 0;
	
	int m_jstart_LsqaPagesLocal =0 ;
	int m_jend_LsqaPagesLocal =0 ;
	int m_jstart_LsqaPagesCentral = 0;
	int m_jend_LsqaPagesCentral = 0;
	int m_jstart_LsqaPagesExpanded = 0;
	int m_jend_LsqaPagesExpanded = 0;
	int m_jstart_CommonPages = 0;
	int m_jend_CommonPages = 0;
	int m_jstart_NonVIOpages = 0;
	int m_jend_NonVIOpages = 0;
	int m_jstart_VIOpages = 0;
	int m_jend_VIOpages = 0;
	int m_jstart_NonLsqaFramesFixed = 0;
	int m_jend_NonLsqaFramesFixed = 0;
	/**
	 * No Start setter exists for the storage pairs from here through AveNumRealFrames; their start
	 * values change only when setNextPassValues copies the previous end in, so on the first pass
	 * they are still 0.
	 */
	int m_jstart_UserPrivBelow16MB = 0;
	int m_jend_UserPrivBelow16MB = 0;
	int m_jstart_UserPrivAbove16MB = 0;
	int m_jend_UserPrivAbove16MB = 0;
	int m_jstart_LsqaBelow16MB = 0;
	int m_jend_LsqaBelow16MB = 0;
	int m_jstart_LsqaAbove16MB = 0;
	int m_jend_LsqaAbove16MB = 0;
	int m_jstart_PagesAbove16MB = 0;
	int m_jend_PagesAbove16MB = 0;
	int m_jstart_AveNumRealFrames = 0;
	int m_jend_AveNumRealFrames = 0;
    
	/**
	 * These four paging pairs are among the seven that restoreSwappedOutValues rewinds to their
	 * start values.
	 */
	int m_jstart_SwappedInOut = 0;  //  Accumulate just for start and end 
	int m_jend_SwappedInOut = 0;    //  Accumulate just for start and end 
	int m_jstart_TotalPagedIn = 0;  //  Accumulate just for start and end 
	int m_jend_TotalPagedIn = 0;    //  Accumulate just for start and end 
	int m_jstart_CsaPagedIn = 0;    //  Accumulate just for start and end 
	int m_jend_CsaPagedIn = 0;      //  Accumulate just for start and end 
	int m_jstart_LpaPagedIn = 0;    //  Accumulate just for start and end 
	int m_jend_LpaPagedIn = 0;      //  Accumulate just for start and end 
	

	/**
	 * The pass number is only stored and returned; nothing in this class compares or increments
	 * it.
	 */
	public void set_PassNum(long passNumber) {m_passNum = passNumber;}  
	public long get_PassNum() {	return m_passNum; } 
	 
	public void set_Jobname(String jobName) {m_jobName = jobName;}  
	public void set_Swapstate(String Swapstate) {m_Swapstate = Swapstate;}  
	public void set_Tagname(String TagName) {m_TagName = TagName;}  
      
    public String get_Jobname() {return m_jobName; }   
    public String get_Swapstate() {return m_Swapstate; }   
    public String get_Tagname() {return m_TagName; } 
    
    public int get_AscbNum() {return m_AscbNum; }
    /**
     * Narrows the incoming long to int, so values beyond the int range keep only their low 32
     * bits.
     */
    public void set_AscbNum(long ascb_num) {
    	m_AscbNum= (int) ascb_num;
    }
	
    /**
     * Takes a cumulative total read at the start of a pass; paired with
     * set_Total_StopProcessorTime at the end it yields get_Total_DeltaProcessorTime.
     */
    public void set_Total_StartProcessorTime(long cum_TotalTime) {
    	m_jstart_TotalProcessorTime = cum_TotalTime ;
    }
        
    public void set_Total_StopProcessorTime(long cum_TotalTime) {
    	m_jend_TotalProcessorTime = cum_TotalTime ;
    }  
    
    public void set_Tcb_StartProcessorTime(long cum_TcbTime) {
    	m_jstart_TcbProcessorTime = cum_TcbTime ;
    }
    
    public void set_Tcb_StopProcessorTime(long cum_TcbTime) {
    	m_jend_TcbProcessorTime = cum_TcbTime ;
    }  

    public void set_Srb_StartProcessorTime(long cum_SrbTime) {
    	m_jstart_SrbProcessorTime = cum_SrbTime ;
    }
    
    public void set_Srb_StopProcessorTime(long cum_SrbTime) {
    	m_jend_SrbProcessorTime = cum_SrbTime ;
    }  

    /**
     * The Assb setters feed the TotalZAAPTime pair, which get_DeltazAAP_AssbTime subtracts without
     * any ratio scaling.
     */
    public void set_StartzAAP_AssbTime(long cum_IfaTime) {
    	m_jstart_TotalZAAPTime = cum_IfaTime ;
    } 
    
    public void set_StopzAAP_AssbTime(long cum_IfaTime) {
    	m_jend_TotalZAAPTime = cum_IfaTime ;
    }  
    
    public void set_StartzAAP_RawTime(long cum_IfaTime) {
    	m_jstart_zAAP_RawTime = cum_IfaTime ;
    } 
    
    public void set_StopzAAP_RawTime(long cum_IfaTime) {
    	m_jend_zAAP_RawTime = cum_IfaTime ;
    }   

    public void set_StartzAAP_CpuTime(long cum_IfaTime) {
    	m_jstart_zAAP_CpuTime = cum_IfaTime ;
    } 
    
    public void set_StopzAAP_CpuTime(long cum_IfaTime) {
    	m_jend_zAAP_CpuTime = cum_IfaTime ;
    }     

    public void set_StartzAAP_SvcTime(long cum_IfaTime) {
    	m_jstart_zAAP_SvcTime = cum_IfaTime ;
    } 
    
    public void set_StopzAAP_SvcTime(long cum_IfaTime) {
    	m_jend_zAAP_SvcTime = cum_IfaTime ;
    }      
    
    /**
     * The ratio acts as a fraction of 256 when raw time is normalized; a value of 0 or less turns
     * normalization off.
     */
    public void set_StartzAAP_Ratio(long ifa_ratio) {
    	m_jstart_zAAP_Ratio =  ifa_ratio;
    } 
    
    public void set_StopzAAP_Ratio(long ifa_ratio) {
    	m_jend_zAAP_Ratio =  ifa_ratio;
    }    
    
    //zIIP
    
    public void set_StartzIIP_AssbTime(long cum_IfaTime) {
    	// The zIIP setters mirror the zAAP ones field for field, and the zIIP getters further down
    	// apply the same clamping and ratio rule.
    	m_jstart_TotalZIIPTime = cum_IfaTime ;
    } 
    
    public void set_StopzIIP_AssbTime(long cum_IfaTime) {
    	m_jend_TotalZIIPTime = cum_IfaTime ;
    }  
    
    public void set_StartzIIP_RawTime(long cum_IfaTime) {
    	m_jstart_zIIP_RawTime = cum_IfaTime ;
    } 
    
    public void set_StopzIIP_RawTime(long cum_IfaTime) {
    	m_jend_zIIP_RawTime = cum_IfaTime ;
    }   

    public void set_StartzIIP_CpuTime(long cum_IfaTime) {
    	m_jstart_zIIP_CpuTime = cum_IfaTime ;
    } 
    
    public void set_StopzIIP_CpuTime(long cum_IfaTime) {
    	m_jend_zIIP_CpuTime = cum_IfaTime ;
    }     

    public void set_StartzIIP_SvcTime(long cum_IfaTime) {
    	m_jstart_zIIP_SvcTime = cum_IfaTime ;
    } 
    
    public void set_StopzIIP_SvcTime(long cum_IfaTime) {
    	m_jend_zIIP_SvcTime = cum_IfaTime ;
    }      
    
    public void set_StartzIIP_Ratio(long ifa_ratio) {
    	m_jstart_zIIP_Ratio =  ifa_ratio;
    } 
    
    public void set_StopzIIP_Ratio(long ifa_ratio) {
    	m_jend_zIIP_Ratio =  ifa_ratio;
    }    
    
    // End zIIP
    	
	public long get_Total_DeltaProcessorTime() {
		// Example: start 4000 and end 4600 give 600; if the counter restarted so end is 300, the
		// difference is -3700 and 0 is returned.
		long m_tot_delta_time = m_jend_TotalProcessorTime - m_jstart_TotalProcessorTime;
		if (m_tot_delta_time < 0) m_tot_delta_time = 0;		
    	return m_tot_delta_time ;
    }      

	public long get_Tcb_DeltaProcessorTime() {
		long m_tot_delta_time = m_jend_TcbProcessorTime - m_jstart_TcbProcessorTime;
		if (m_tot_delta_time < 0) m_tot_delta_time = 0;		
    	return m_tot_delta_time ;
    }   
	
	public long get_Srb_DeltaProcessorTime() {
		// SRB time is total delta minus TCB delta. Example: total 4000→4600 and TCB 3000→3450 give
		// 600 − 450 = 150. Only the final difference is clamped, so the intermediate deltas may
		// themselves be negative.
		long delta_totcpu = m_jend_TotalProcessorTime - m_jstart_TotalProcessorTime;
		long delta_tcb = m_jend_TcbProcessorTime - m_jstart_TcbProcessorTime;
		long delta_srb = delta_totcpu-delta_tcb;
		if (delta_srb < 0) delta_srb = 0;		
    	return delta_srb ;
    }  
	
	public long get_DeltazAAP_RawTime() {
		// Raw zAAP growth over the pass, with no ratio applied; compare
		// get_zAAP_DeltaProcessorTime, which scales the same difference.
		long m_IFA_delta_time = m_jend_zAAP_RawTime - m_jstart_zAAP_RawTime;
		if (m_IFA_delta_time < 0) m_IFA_delta_time = 0;		
    	return m_IFA_delta_time ;
    }      
	
	public long get_DeltazAAP_CpuTime() {
		long m_IFA_delta_time = m_jend_zAAP_CpuTime - m_jstart_zAAP_CpuTime;
		if (m_IFA_delta_time < 0) m_IFA_delta_time = 0;		
    	return m_IFA_delta_time ;
    }             
	
	public long get_DeltazAAP_SvcTime() {
		long m_IFA_delta_time = m_jend_zAAP_SvcTime - m_jstart_zAAP_SvcTime;
		if (m_IFA_delta_time < 0) m_IFA_delta_time = 0;		
    	return m_IFA_delta_time ;
    }             

	/**
	 * Returns whatever the last set_StopzAAP_Ratio call stored; setNextPassValues does not change
	 * the end ratio.
	 */
	public long get_zAAP_Ratio() {return m_jend_zAAP_Ratio; }
	
	public long get_zAAP_DeltaProcessorTime() {
		long delta_totifa = m_jend_zAAP_RawTime - m_jstart_zAAP_RawTime;
		// Multiplies before dividing by 256 so integer division drops only the final remainder.
		// Example: raw 1000→1500 gives 500; with ratio 128 the result is 500*128/256 = 250, and
		// with ratio 256 it stays 500.
		long delta_normalize= (delta_totifa*m_jend_zAAP_Ratio)/256;
		long delta_time;
		
		// With a ratio of zero or below the scaled value would be zero or negated, so the raw
		// delta is used unchanged; e.g. ratio 0 and raw delta 500 return 500.
		if (m_jend_zAAP_Ratio <=0) {
			delta_time=delta_totifa;
		} else {
			delta_time=delta_normalize;
		}
		
		// The raw delta is not clamped before scaling, so a negative difference is caught only
		// here, after the ratio branch.
		if (delta_time < 0) delta_time = 0;		
    	return delta_time ;
    }     	 

	public long get_DeltazAAP_AssbTime() {
		// Unscaled difference of the Assb totals, clamped at zero like the other time deltas.
		long m_IFA_delta_time = m_jend_TotalZAAPTime - m_jstart_TotalZAAPTime;
		if (m_IFA_delta_time < 0) m_IFA_delta_time = 0;		
    	return m_IFA_delta_time;
    }  
	
	public long get_DeltazIIP_RawTime() {
		long m_IFA_delta_time = m_jend_zIIP_RawTime - m_jstart_zIIP_RawTime;
		if (m_IFA_delta_time < 0) m_IFA_delta_time = 0;		
    	return m_IFA_delta_time ;
    }      
	
	public long get_DeltazIIP_CpuTime() {
		long m_IFA_delta_time = m_jend_zIIP_CpuTime - m_jstart_zIIP_CpuTime;
		if (m_IFA_delta_time < 0) m_IFA_delta_time = 0;		
    	return m_IFA_delta_time ;
    }             
	
	public long get_DeltazIIP_SvcTime() {
		long m_IFA_delta_time = m_jend_zIIP_SvcTime - m_jstart_zIIP_SvcTime;
		if (m_IFA_delta_time < 0) m_IFA_delta_time = 0;		
    	return m_IFA_delta_time ;
    }             

	public long get_zIIP_Ratio() {return m_jend_zIIP_Ratio; }
	
	public long get_zIIP_DeltaProcessorTime() {
		long delta_totifa = m_jend_zIIP_RawTime - m_jstart_zIIP_RawTime;
		// Same normalization as zAAP: raw delta times the end zIIP ratio over 256, e.g. 800 with
		// ratio 64 gives 200.
		long delta_normalize= (delta_totifa*m_jend_zIIP_Ratio)/256;
		long delta_time;
		
		if (m_jend_zIIP_Ratio <=0) {
			delta_time=delta_totifa;
		} else {
			delta_time=delta_normalize;
		}
		
		if (delta_time < 0) delta_time = 0;		
    	return delta_time ;
    }     	 

	public long get_DeltazIIP_AssbTime() {
		long m_IFA_delta_time = m_jend_TotalZIIPTime - m_jstart_TotalZIIPTime;
		if (m_IFA_delta_time < 0) m_IFA_delta_time = 0;		
    	return m_IFA_delta_time;
    }       
	
	public void set_StartCommonPages(long cum_MemPages) {
    	// Narrows to int like every storage and paging setter in this class.
    	m_jstart_CommonPages  = (int) cum_MemPages ;
    }  
	
	public void set_StopCommonPages(long cum_MemPages){
		m_jend_CommonPages  = (int) cum_MemPages ;
	}

	public void set_StartLsqaPagesLocal(long cum_MemPages) {
    	m_jstart_LsqaPagesLocal  = (int) cum_MemPages ;
    }  
	
	public void set_StopLsqaPagesLocal(long cum_MemPages){
		m_jend_LsqaPagesLocal  = (int) cum_MemPages ;
	}

	public void set_StartLsqaPagesCentral(long cum_MemPages) {
    	m_jstart_LsqaPagesCentral = (int) cum_MemPages ;
    }  
	
	public void set_StopLsqaPagesCentral(long cum_MemPages){
		m_jend_LsqaPagesCentral  = (int) cum_MemPages ;
	}

	public void set_StartLsqaPagesExpanded(long cum_MemPages) {
    	m_jstart_LsqaPagesExpanded = (int) cum_MemPages ;
    }  
	
	public void set_StopLsqaPagesExpanded(long cum_MemPages){
		m_jend_LsqaPagesExpanded  = (int) cum_MemPages ;
	}
	
	public void set_StartNonVIOpages(long cum_MemPages) {
    	m_jstart_NonVIOpages = (int) cum_MemPages ;
    }  
	
	public void set_StopNonVIOpages(long cum_MemPages){
		m_jend_NonVIOpages = (int) cum_MemPages ;
	}
	
	public void set_StartVIOpages(long cum_MemPages) {
    	m_jstart_VIOpages = (int) cum_MemPages ;
    }  
	
	public void set_StopVIOpages(long cum_MemPages){
		m_jend_VIOpages = (int) cum_MemPages ;
	}
	
	public void set_StartNonLsqaFramesFixed(long cum_MemPages) {
    	m_jstart_NonLsqaFramesFixed = (int) cum_MemPages ;
    }  
	
	public void set_StopNonLsqaFramesFixed(long cum_MemPages){
		m_jend_NonLsqaFramesFixed= (int) cum_MemPages ;
	}
	
	/**
	 * Only a Stop setter exists for this and the following below/above-16MB values, so their start
	 * fields are filled solely by setNextPassValues.
	 */
	public void set_StopUserPrivBelow16MB(long cum_MemBytes){
		m_jend_UserPrivBelow16MB= (int) cum_MemBytes ;
	}
	
	public void set_StopUserPrivAbove16MB(long cum_MemBytes){
		m_jend_UserPrivAbove16MB= (int) cum_MemBytes ;
	}
	
	public void set_StopLsqaPrivBelow16MB(long cum_MemBytes){
		m_jend_LsqaBelow16MB= (int) cum_MemBytes ;
	}
	
	public void set_StopLsqaPrivAbove16MB(long cum_MemBytes){
		m_jend_LsqaAbove16MB= (int) cum_MemBytes ;
	}
	
	public void set_StopPagesAbove16MB(long cum_MemBytes){
		m_jend_PagesAbove16MB= (int) cum_MemBytes ;
	}
	
	public void set_StopAveNumRealFrames(long cum_MemBytes){
		m_jend_AveNumRealFrames= (int) cum_MemBytes ;
	}
	
	public int get_DeltaCommonPages() { 
		// The subtraction happens in int arithmetic before widening to long; a negative result is
		// clamped to 0 before the cast back to int.
		long delta_Pages = m_jend_CommonPages - m_jstart_CommonPages;
		if (delta_Pages < 0) delta_Pages = 0 ;
		return (int) delta_Pages ; 
	}
	
	public int get_DeltaLsqaPagesLocal() { 
		long delta_Pages = m_jend_LsqaPagesLocal - m_jstart_LsqaPagesLocal;
		if (delta_Pages < 0) delta_Pages = 0 ;
		return (int) delta_Pages ; 
	}
	
	public int get_DeltaLsqaPagesCentral() { 
		long delta_Pages = m_jend_LsqaPagesCentral - m_jstart_LsqaPagesCentral;
		if (delta_Pages < 0) delta_Pages = 0 ;
		return (int) delta_Pages ; 
	}
	
	public int get_DeltaLsqaPagesExpanded() { 
		long delta_Pages = m_jend_LsqaPagesExpanded - m_jstart_LsqaPagesExpanded;
		if (delta_Pages < 0) delta_Pages = 0 ;
		return (int) delta_Pages ; 
	}
	
	public int get_DeltaNonVIOpages() { 
		long delta_Pages = m_jend_NonVIOpages - m_jstart_NonVIOpages;
		if (delta_Pages < 0) delta_Pages = 0 ;
		return (int) delta_Pages ; 
	}	

	public int get_DeltaVIOpages() { 
		long delta_Pages = m_jend_VIOpages - m_jstart_VIOpages;
		if (delta_Pages < 0) delta_Pages = 0 ;
		return (int) delta_Pages ; 
	}	
	
	public int get_DeltaNonLsqaFramesFixed() { 
		long delta_Pages = m_jend_NonLsqaFramesFixed - m_jstart_NonLsqaFramesFixed;
		if (delta_Pages < 0) delta_Pages = 0 ;
		return (int) delta_Pages ; 
	}
	
	public int get_DeltaUserPrivBelow16MB() { 
		// Unlike the other Delta getters, this one and the next three return the end value itself
		// with no subtraction or clamping, so they report the latest stop reading, not growth over
		// the pass.
		return (int) m_jend_UserPrivBelow16MB ; 
	}
	
	public int get_DeltaUserPrivAbove16MB() { 
		return (int) m_jend_UserPrivAbove16MB ; 
	}
	
	public int get_DeltaLsqaPrivBelow16MB() { 
		return (int) m_jend_LsqaBelow16MB ; 
	}
	
	public int get_DeltaLsqaPrivAbove16MB() { 
		return (int) m_jend_LsqaAbove16MB ; 
	}
	
	public int get_DeltaPagesAbove16MB() { 
		// The start value here is the previous pass's end value; on the first pass it is 0, so the
		// delta equals the whole end reading.
		long delta_Pages = m_jend_PagesAbove16MB - m_jstart_PagesAbove16MB;
		if (delta_Pages < 0) delta_Pages = 0 ;
		return (int) delta_Pages ; 
	}	
	
	public int get_DeltaAveNumRealFrames() { 
		// Same rule as the pages-above-16MB delta: the start comes only from the previous pass's
		// end, 0 on the first pass.
		long delta_Pages = m_jend_AveNumRealFrames - m_jstart_AveNumRealFrames;
		if (delta_Pages < 0) delta_Pages = 0 ;
		return (int) delta_Pages ; 
	}	
	
	public void set_StartSwappedInOut(long cum_Pages) {
    	m_jstart_SwappedInOut = (int) cum_Pages ;
    }  
	
	public void set_StopSwappedInOut(long cum_Pages){
		m_jend_SwappedInOut = (int) cum_Pages ;
	}
	
	public void set_StartTotalPagedIn(long cum_Pages) {
    	m_jstart_TotalPagedIn = (int) cum_Pages ;
    }  
	
	public void set_StopTotalPagedIn(long cum_Pages){
		m_jend_TotalPagedIn = (int) cum_Pages ;
	}

	public void set_StartCsaPagedIn(long cum_Pages) {
    	m_jstart_CsaPagedIn = (int) cum_Pages ;
    }  
	
	public void set_StopCsaPagedIn(long cum_Pages){
		m_jend_CsaPagedIn = (int) cum_Pages ;
	}
	
	public void set_StartLpaPagedIn(long cum_Pages) {
    	m_jstart_LpaPagedIn = (int) cum_Pages ;
    }  
	
	public void set_StopLpaPagedIn(long cum_Pages){
		m_jend_LpaPagedIn = (int) cum_Pages ;
	}
	
	/**
	 * The I/O counter is narrowed to int, like the storage counters.
	 */
	public void set_StartTotalIoCount(long cum_Excps) {
    	m_jstart_TotalIoCount = (int) cum_Excps ;
    }  
	
	public void set_StopTotalIoCount(long cum_Excps){
		m_jend_TotalIoCount = (int) cum_Excps ;
	}
	
	   public int get_DeltaSwappedInOut() { 
			long delta_Pages = m_jend_SwappedInOut - m_jstart_SwappedInOut;
			if (delta_Pages < 0) delta_Pages = 0 ;
			return (int) delta_Pages ; 
		}
		
		public int get_DeltaTotalPagedIn() { 
			long delta_Pages = m_jend_TotalPagedIn - m_jstart_TotalPagedIn;
			if (delta_Pages < 0) delta_Pages = 0 ;
			return (int) delta_Pages ; 
		}
		
		public int get_DeltaCsaPagedIn() { 
			long delta_Pages = m_jend_CsaPagedIn - m_jstart_CsaPagedIn;
			if (delta_Pages < 0) delta_Pages = 0 ;
			return (int) delta_Pages ; 
		}
		
		public int get_DeltaLpaPagedIn() { 
			long delta_Pages = m_jend_LpaPagedIn - m_jstart_LpaPagedIn;
			if (delta_Pages < 0) delta_Pages = 0 ;
			return (int) delta_Pages ; 
		}
		
		public int get_DeltaTotalIoCount() {
			// Example: start 120 and end 175 give 55 I/O operations for the pass; an end below the
			// start returns 0.
			long delta_Excps = m_jend_TotalIoCount - m_jstart_TotalIoCount;
			if (delta_Excps < 0) delta_Excps = 0 ;
			return (int) delta_Excps ; 
		}

	/**
	 * Sets seven end values (common, non-VIO, VIO, swap, LPA, CSA and total page-ins) back to
	 * their start values, so their delta getters return 0 for this pass and a following
	 * setNextPassValues leaves those starts unchanged. CPU, LSQA, storage and I/O readings keep
	 * their end values. It has effect only if called after the Stop setters, since a later Stop
	 * call overwrites the rewound value.
	 */
	public void restoreSwappedOutValues() {
		m_jend_CommonPages        = m_jstart_CommonPages;        
		m_jend_NonVIOpages        = m_jstart_NonVIOpages;        
		m_jend_VIOpages           = m_jstart_VIOpages;           
		m_jend_SwappedInOut       = m_jstart_SwappedInOut;       
		m_jend_LpaPagedIn         = m_jstart_LpaPagedIn;         
		m_jend_CsaPagedIn         = m_jstart_CsaPagedIn;    
		m_jend_TotalPagedIn       = m_jstart_TotalPagedIn;
	} 
	
	 /**
	  * Copies every end value into its matching start field without clearing the end fields, so
	  * any counter whose Stop setter is not called in the next pass shows a delta of 0. Read the
	  * current pass's deltas first: afterwards each subtracting getter returns 0, while the four
	  * end-only storage getters still return their last readings.
	  */
	 public void setNextPassValues() {  //set start values
		 
	 	m_jstart_TotalProcessorTime   = m_jend_TotalProcessorTime ;    
	 	m_jstart_TcbProcessorTime     = m_jend_TcbProcessorTime ;       
	 	m_jstart_SrbProcessorTime     = m_jend_SrbProcessorTime ;       
	 	m_jstart_LsqaPagesLocal       = m_jend_LsqaPagesLocal;          
	 	m_jstart_LsqaPagesCentral     = m_jend_LsqaPagesCentral;        
	 	m_jstart_LsqaPagesExpanded    = m_jend_LsqaPagesExpanded;       
	 	m_jstart_NonLsqaFramesFixed   = m_jend_NonLsqaFramesFixed;      
	 	m_jstart_UserPrivBelow16MB    = m_jend_UserPrivBelow16MB;       
	 	m_jstart_UserPrivAbove16MB    = m_jend_UserPrivAbove16MB;       
	 	m_jstart_LsqaBelow16MB        = m_jend_LsqaBelow16MB;           
	 	m_jstart_LsqaAbove16MB        = m_jend_LsqaAbove16MB;           
	 	m_jstart_PagesAbove16MB       = m_jend_PagesAbove16MB;          
	 	m_jstart_AveNumRealFrames     = m_jend_AveNumRealFrames;    
	 	m_jstart_CommonPages          = m_jend_CommonPages;             
	 	m_jstart_NonVIOpages          = m_jend_NonVIOpages;             
	 	m_jstart_VIOpages             = m_jend_VIOpages;                
	 	m_jstart_SwappedInOut         = m_jend_SwappedInOut;            
	 	m_jstart_TotalPagedIn         = m_jend_TotalPagedIn;            
	 	m_jstart_CsaPagedIn           = m_jend_CsaPagedIn;              
	 	m_jstart_LpaPagedIn           = m_jend_LpaPagedIn;              
	 	m_jstart_TotalIoCount         = m_jend_TotalIoCount;        

	 	// The ratios are copied as well, though normalization reads only the end ratio, which
	 	// stays as it is until the next Stop ratio call.
	 	m_jstart_zAAP_RawTime         = m_jend_zAAP_RawTime;
	 	m_jstart_zAAP_CpuTime         = m_jend_zAAP_CpuTime;
	 	m_jstart_zAAP_SvcTime         = m_jend_zAAP_SvcTime;
	 	m_jstart_zAAP_Ratio        	  = m_jend_zAAP_Ratio;
	 	
	 	m_jstart_zIIP_RawTime         = m_jend_zIIP_RawTime;
	 	m_jstart_zIIP_CpuTime         = m_jend_zIIP_CpuTime;
	 	m_jstart_zIIP_SvcTime         = m_jend_zIIP_SvcTime;
	 	m_jstart_zIIP_Ratio        	  = m_jend_zIIP_Ratio;
	 	
	 	
		 m_jstart_TotalZAAPTime        = m_jend_TotalZAAPTime;           
		 m_jstart_TotalZIIPTime        = m_jend_TotalZIIPTime;           

	 
	 }  
	 
}
