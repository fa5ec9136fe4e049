package cn.bravenex.jbcc;

public abstract class SoutUtil {
	
	/**
	 * @Return boolean
	 * @Description sout输出开关
	*/
	public final static boolean isOpenSout(){
		// Read on each call, not cached here.
		return ConnectionFactory.soutSwitch;
	}
}
