/*
 * Parses a DDR training XML script into a Training model and throws a checked exception naming the
 * element path at the first problem. loadScript reads the file with external entities and DTD
 * loading off. fillTraining then checks the root: mode picks byte or bit training, then the
 * commands are read, then each loops element. A loop's description lists register names after its
 * first comma. Every register declared in that loop's register groups must be one of those names.
 * In bit mode, each loop's key register, and the max register when the loops element sets one,
 * must resolve to a defined register.
 */
package com.obvelin.huawei.ddrtraining.parser;

import com.obvelin.huawei.ddrtraining.exception.AttributeNotFoundException;
import com.obvelin.huawei.ddrtraining.exception.ElementNotFoundException;
import com.obvelin.huawei.ddrtraining.exception.InvalidElementException;
import com.obvelin.huawei.ddrtraining.exception.InvalidValueException;
import com.obvelin.huawei.ddrtraining.exception.NoDefinedRegisterException;
import com.obvelin.huawei.ddrtraining.log.HiLogger;
import com.obvelin.huawei.ddrtraining.model.Group;
import com.obvelin.huawei.ddrtraining.model.Loop;
import com.obvelin.huawei.ddrtraining.model.Loops;
import com.obvelin.huawei.ddrtraining.model.Register;
import com.obvelin.huawei.ddrtraining.model.RegisterGroup;
import com.obvelin.huawei.ddrtraining.model.Training;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class DataLoader {

	public static final String CHARSET = "UTF-8";  

	static final String TRAINING = "training";
	
	static final String USE_KO ="usekocommand";
	static final String KO_COMMAND ="kocommand";
	
	static final String COMMANDS = "commands";
	static final String COMMAND = "command";
	
	static final String LOOPS = "loops";
	static final String LOOP ="loop";
	
	static final String VALUE ="value";
	static final String GROUP ="group";
	static final String REGISTER_GROUP = "registergroup";
	static final String REGISTER ="register";
	static final String DESCRIPTION ="description";
	static final String SEQUENCE = "sequence";
	static final String DEFAULT_VALUE = "defaultvalue";
	static final String START = "start";
	static final String END = "end";
	static final String ADDRESS = "address";
	
	static final String MAX_VALUE = "maxvalue";
	static final String NAME = "name";
	static final String INIT_VALUE = "initvalue";
	
	/**
	 * Matched against the whole trimmed address: 0x plus one to eight hex digits, lowercase x
	 * only. For example 0x1F passes, while 0X1F and 0x123456789 fail.
	 */
	static final Pattern HEX_PATTERN = Pattern.compile("0x[0-9a-fA-F]{1,8}");

	static final String TRAINING_MODE = "mode";
	
	static final String MIN_VALUE = "minvalue";
	
	static final String BYTE_TRAINING = "byte";
	static final String BIT_TRAINING = "bit";
	
	/**
	 * Read only in bit mode: max on a loops element and key on each loop.
	 */
	static final String MAX_REGISTER = "max";
	static final String KEY_REGISTER= "key";
	
	/**
	 * Returns a fully built Training, or throws at the first structural or value error, so the
	 * caller never gets a partial model.
	 */
	public static Training loadScript(File file) throws InvalidElementException,
			DocumentException, InvalidValueException, ElementNotFoundException, AttributeNotFoundException, NoDefinedRegisterException {
		
		SAXReader saxReader = new SAXReader();  		  
		try {
			// External entities and external DTD loading are switched off, so the reader resolves
			// nothing outside the file. A parser that rejects one of these features surfaces as a
			// DocumentException.
			saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			throw new DocumentException(e);
		}
		saxReader.setEncoding(CHARSET);  		
		Document document = saxReader.read(file);
		Training training = new Training();
		Element trainingElement = document.getRootElement();
		fillTraining(training,trainingElement);
		return training;
	}
	

	private static  void fillTraining(Training training, Element element)
			throws InvalidValueException, ElementNotFoundException, AttributeNotFoundException,
			InvalidElementException, NoDefinedRegisterException {

		// The root name is compared ignoring case, but child lookups below use dom4j's exact name
		// match.
		if (!TRAINING.equalsIgnoreCase(element.getName()))
			throw new InvalidElementException("No element:\t" + TRAINING);

		/**
		 * If byte/bit parent structure is missing,
		 * then it would consider as byte by default.
		 */
		String type = getValue(element,TRAINING_MODE);
		// A missing mode keeps Training's default. Only the trimmed value bit switches to bit
		// training, and byte changes nothing. Any other value throws, including a different case
		// such as BIT.
		if(type != null){
			if(type.trim().equals(BYTE_TRAINING) || type.trim().equals(BIT_TRAINING)){
				if(type.trim().equals(BIT_TRAINING)){
					training.setByteTraining(false);
				}
			}else {
				throw new InvalidValueException(element, TRAINING_MODE, "it must be byte or bit");
			}
		}
		
		// Commands are read before loops, and both are required because the lookup helpers throw
		// when an element is absent or when a list is empty.
		addCommandNode(element, training);
		addLoopsNode(element, training);
	}

	/**
	 * Reads only the first commands element, which must hold at least one command. Each value is
	 * appended untrimmed, in document order, and a blank or whitespace-only value is rejected.
	 */
	private static void addCommandNode(Element element, Training training) throws ElementNotFoundException, AttributeNotFoundException, InvalidValueException {
		// add commands
		Element es = getElement(element, COMMANDS);

		List<?> elements = getElements(es, COMMAND);
		Element e = null;
		String command = null;
		for (Object object : elements) {
			e = (Element) object;
			command = getAttributeValue(e, VALUE);
			if (command.trim().isEmpty()){
				throw new InvalidValueException(e, VALUE, "it is not empty");
			}
			training.getCommands().add(command);
		}
	}

	/**
	 * Each loops child of the root becomes one Loops, in document order, and at least one must
	 * exist. The mode is already fixed, so each Loops loads as byte or bit.
	 */
	private static void addLoopsNode(Element trainingElement, Training training)
			throws ElementNotFoundException, InvalidValueException,
			InvalidElementException, AttributeNotFoundException, NoDefinedRegisterException {

		// add loops
		List<?> ele_Loops = getElements(trainingElement, LOOPS);
		Element e = null;
		Loops loops = null;
		for (Object object : ele_Loops) {
			e = (Element) object;
			loops = loadLoops(e,training.isByteTraining());		
			training.getLoopsList().add(loops);
		}
	}

	/**
	 * In bit mode the optional max attribute names a register that each loop of this Loops must
	 * define: if present but empty it throws, and if absent it stays null. In byte mode max is
	 * ignored.
	 */
	private static Loops loadLoops(Element e,boolean isByteTraining) throws InvalidValueException, ElementNotFoundException, InvalidElementException, AttributeNotFoundException, NoDefinedRegisterException {
		Loops loops = new Loops();
		if(!isByteTraining){
			String maxRegister = getValue(e,MAX_REGISTER);
			if(maxRegister !=null){
				if(maxRegister.isEmpty()){
					throw new InvalidValueException(e,MAX_REGISTER,"max register should not be empty");
				}else{
					loops.setRegister(maxRegister);
				}
			}
		}
		
		// At least one loop is required. loadLoop always returns a new Loop, so the null skip
		// never fires.
		List<?> elements = getElements(e, LOOP);
		Element loopElement = null;
		Loop loop = null;
		for (Object object : elements) {
			loopElement = (Element) object;
			loop = loadLoop(loopElement,isByteTraining,loops);
			if(loop == null)
				continue;
			loops.getLoops().add(loop);
		}
		return loops;
	}
	
	/**
	 * Order matters: register names come from the description first, the groups are then checked
	 * against those names, and the bit-mode max and key checks use the mapping built last.
	 */
	private static Loop loadLoop(Element loopElement,boolean isByteTraining,Loops loops) 
		throws InvalidElementException, AttributeNotFoundException,
			   InvalidValueException, ElementNotFoundException, NoDefinedRegisterException{
		Loop loop = new Loop();
		
		String desc = getAttributeValue(loopElement, DESCRIPTION);
		if (desc.isEmpty())
			throw new InvalidValueException(loopElement, DESCRIPTION, "It should not be empty");
		loop.setDescription(desc);
		
		List<?> groupList = getElements(loopElement,GROUP);
		// The first comma-separated field is skipped and blank fields are dropped. For example
		// "Read eye, rA, , rB" yields the names rA and rB; a description with no comma yields
		// none.
		String[] split = desc.split(",");
		for(int i=1;i<split.length;i++){
			String trim = split[i].trim();
			if(trim.length()==0)
				continue;
			loop.getRegisterNames().add(trim);
		}
		// Groups load after the names are collected, because loadRegisterGroup rejects any
		// register whose name is not in this list.
		for (Object obj : groupList) {
			Group group = loadGroup((Element)obj,loop.getRegisterNames());
			if(group == null)
				continue;
			loop.getGroups().add(group);
		}
		// map each register name from the description to its defined register, if any
		HashMap<String,Register> mappings = new HashMap<>();
		// Each name starts as null, and only registers in the loop's register list with a listed
		// name replace it. Afterwards a null entry means the name has no defined register.
		for(String rname : loop.getRegisterNames()){
			mappings.put(rname, null);
		}
		for(Register r : loop.getRegisterList()){
			if(mappings.containsKey(r.getName()))
				mappings.put(r.getName(),r);
		}
		// An undefined description name only logs a warning, and loading goes on.
		for(String rname : loop.getRegisterNames()){
			if(mappings.get(rname) == null)
				HiLogger.warningln("\r\n[Warning]:The register " + rname
						+ " of description attribute is not defined for " + loopElement.getUniquePath());
		}
		// Checked again for each loop, so every loop under a max-bearing Loops must define that
		// register.
		if(!isByteTraining && loops.getRegister()!=null){
			String maxRegister = loops.getRegister();
			if(mappings.get(maxRegister) == null)
				throw new NoDefinedRegisterException(loopElement,maxRegister,"the max register is not defined in register list of current loop");
		}
		
		// In bit mode key is mandatory and must name a defined register; it then becomes the
		// loop's main register.
		if(!isByteTraining){
			String mainRegister = getAttributeValue(loopElement,KEY_REGISTER);
			if(mainRegister.isEmpty())
				throw new InvalidValueException(loopElement,KEY_REGISTER,"it should not be  empty");
			if(mappings.get(mainRegister) != null)
				loop.setMainRegister(mainRegister);
			else
				throw new NoDefinedRegisterException(loopElement,mainRegister,"the key register is not defined in register list of current loop");
		}
				
		return loop;
	}
	
	/**
	 * Requires at least one registergroup, and keeps each one in order, checked against the loop's
	 * names.
	 */
	private static Group loadGroup(Element groupElement,List<String> registerNames)throws ElementNotFoundException, InvalidElementException, InvalidValueException, AttributeNotFoundException, NoDefinedRegisterException{
		List<?> registerGroupList = getElements(groupElement,REGISTER_GROUP);
		Group group = new Group();
		RegisterGroup registerGroup = null;
		for (Object registerGroupObject : registerGroupList) {
			registerGroup = loadRegisterGroup((Element)registerGroupObject,registerNames);
			if(registerGroup == null)
				continue;
			group.getRegisterGroups().add(registerGroup);
		}
		return group;
	}

	/**
	 * Returns early for an init group; otherwise it validates sequence, the value attributes and
	 * the registers in that order.
	 */
	private static RegisterGroup loadRegisterGroup(Element registerGroupELement,List<String> registerNames)
		throws InvalidElementException, InvalidValueException,
			   AttributeNotFoundException, ElementNotFoundException, NoDefinedRegisterException{
		RegisterGroup rg = new RegisterGroup();
		
		// A missing or empty initvalue means false. Boolean.parseBoolean returns false for any
		// text other than true, in any case, rather than throwing.
		String initvalue = getValue(registerGroupELement,INIT_VALUE);
		if(initvalue != null && !initvalue.isEmpty()){
			try{
				rg.setInitValue(Boolean.parseBoolean(initvalue.trim().toLowerCase()));
			}catch(Exception e){
				throw new InvalidValueException(registerGroupELement, INIT_VALUE,
						"value format error, it must be true or false");
			}
		}else{
			rg.setInitValue(false);//default value
		}
		
		// An init group is returned empty: sequence, the value attributes and the registers are
		// neither read nor checked.
		if(rg.isInitValue()){
			return rg;
		}
		
		// sequence is required and must be non-empty; any text other than true parses as false.
		String booleanSequence = getAttributeValue(registerGroupELement, SEQUENCE);
		if (booleanSequence.isEmpty())
			throw new InvalidValueException(registerGroupELement, SEQUENCE, "it should not be empty");
		try{
			rg.setSequence(Boolean.parseBoolean(booleanSequence.trim().toLowerCase()));
		}catch(Exception e){
			throw new InvalidValueException(registerGroupELement, SEQUENCE, "value format error, it must be true or false");
		}
		
		// Fetched before the value checks, so a group with no register element fails with
		// ElementNotFoundException before any value error.
		List<?> registerElementList = getElements(registerGroupELement, REGISTER);
		
		// defaultvalue is optional. When present and non-empty it must parse as a decimal int, and
		// unlike maxvalue and minvalue it may be negative.
		Attribute attrDefault = registerGroupELement.attribute(DEFAULT_VALUE);
		String defaultValue = getValue(registerGroupELement, DEFAULT_VALUE);
		if(attrDefault != null && !defaultValue.isEmpty()){
			try {
				rg.setDefaultvalue(Integer.parseInt(defaultValue));
			} catch (NumberFormatException e) {
				throw new InvalidValueException(registerGroupELement, DEFAULT_VALUE, "it should be a number");
			}
		}

		Attribute attrMax = registerGroupELement.attribute(MAX_VALUE);
		Attribute attrMin = registerGroupELement.attribute(MIN_VALUE);
		// maxvalue and minvalue exclude each other, even when one of them is empty.
		if(attrMax != null && attrMin != null){
			throw new InvalidElementException("The maxvalue and minvalue attribute can only choose one definition"+registerGroupELement.getUniquePath());
		}
		
		String valueMax = registerGroupELement.attributeValue(MAX_VALUE);
		String valueMin = registerGroupELement.attributeValue(MIN_VALUE);
		// One source is needed: a non-empty maxvalue, else a non-empty minvalue, else a non-empty
		// defaultvalue. For example maxvalue="" with defaultvalue="5" passes on the default, and
		// all three missing or empty throws. A default may also sit alongside max or min.
		if (attrMax!= null && !valueMax.isEmpty()){
				try {
					int maxValue = Integer.parseInt(valueMax);
					// This InvalidValueException is not a NumberFormatException, so it escapes the
					// catch unchanged.
					if (maxValue<0)
						throw new InvalidValueException(registerGroupELement, MAX_VALUE, "it is not be a negative");
					rg.setMaxvalue(maxValue);
				} catch (NumberFormatException e) {
					throw new InvalidValueException(registerGroupELement, MAX_VALUE, "it should be a number");
				}			
		}else if(attrMin != null && !valueMin.isEmpty()){
				try {
					int minValue = Integer.parseInt(valueMin);
					if (minValue<0)
					throw new InvalidValueException(registerGroupELement, MIN_VALUE, "it is not be a negative");
					rg.setMinvalue(minValue);
				} catch (NumberFormatException e) {
					throw new InvalidValueException(registerGroupELement, MIN_VALUE, "it should be a number");
				}
		}else if(attrDefault == null || defaultValue.isEmpty()){
			throw new InvalidElementException("Invalid register group, "+ 
					registerGroupELement.getUniquePath()+", it must be choose one to define in maxvalue, minvalue or defaultvalue");
		}
		
		Register reg;
		// Every register must be named in the loop's description, and the first one that is not
		// aborts loading. LoadRegister always returns a register or throws.
		for (Object object : registerElementList) {
			reg = LoadRegister((Element)object);
			if(reg==null)
				continue;
			if(!registerNames.contains(reg.getName()))
				throw new NoDefinedRegisterException(registerGroupELement,reg.getName(),"the register undefined in the description attribute");
			rg.getRegisters().add(reg);
		}
		return rg;
	}

	/**
	 * Reads address, name, start and end in that order, and fails on the first one that is
	 * missing, empty or malformed.
	 */
	private static Register LoadRegister(Element registerElement) throws AttributeNotFoundException, InvalidValueException {
		Register register = new Register();
		String attributeValue = getAttributeValue(registerElement, ADDRESS);
		if (attributeValue.isEmpty()){
			throw new InvalidValueException(registerElement, ADDRESS, "it should not be empty");
		}
		// A format error here names the element, register, in place of the attribute. The address
		// is stored untrimmed.
		if(!HEX_PATTERN.matcher(attributeValue.trim()).matches()){
			throw new InvalidValueException(registerElement,registerElement.getName(),"value format error, format such as '0x..'");
		}
		register.setAddress(attributeValue);
		
		attributeValue = getAttributeValue(registerElement, NAME);
		// The name is trimmed before it is stored, so it can equal the trimmed names taken from
		// the description.
		if (attributeValue.trim().isEmpty()){
			throw new InvalidValueException(registerElement, NAME, "it should not be empty");
		}
		register.setName(attributeValue.trim());
		
		attributeValue = getAttributeValue(registerElement, START);
		if (attributeValue.trim().isEmpty()){
			throw new InvalidValueException(registerElement, START, "it should not be empty");
		}
		// start is parsed untrimmed, so " 3" passes the blank check but fails as not a number.
		try {
			register.setBitStart(Integer.parseInt(attributeValue));
		} catch (NumberFormatException e) {
			throw new InvalidValueException(registerElement, START, "it should be a number");
		}
		
		attributeValue = getAttributeValue(registerElement, END);
		// No order or range between start and end is checked.
		if (attributeValue == null || attributeValue.trim().isEmpty()){
			throw new InvalidValueException(registerElement, END, "it should not be empty");
		}
		try{
		register.setBitEnd(Integer.parseInt(attributeValue));
		}catch(NumberFormatException e){
			throw new InvalidValueException(registerElement, END, "it should be a number");
		}
				
		return register;
	}

	/**
	 * Returns the first child with this exact name, or throws with the parent's path when there is
	 * none.
	 */
	private static Element getElement(Element parent, String key) throws ElementNotFoundException {
		Element element = parent.element(key);
		if (element == null)
			throw new ElementNotFoundException(parent, key);
		return element;
	}

	/**
	 * A missing attribute throws, but an empty one is returned, so callers can give their own
	 * message.
	 */
	private static String getAttributeValue(Element parent, String key) throws AttributeNotFoundException {
		String attribute = parent.attributeValue(key);
		if (attribute == null) {
			throw new AttributeNotFoundException(parent, key);
		}
		return attribute;
	}

	/**
	 * Zero matches count as a missing element, so every list returned has at least one entry.
	 */
	private static List<?> getElements(Element parent, String key) throws ElementNotFoundException {
		List<?> element = parent.elements(key);
		if (element == null || element.isEmpty())
			throw new ElementNotFoundException(parent, key);
		return element;
	}
	
	/**
	 * Optional lookup that returns null when the attribute is absent.
	 */
	private static String getValue(Element parent,String key){
		String value = parent.attributeValue(key);
		return value;
	}
	
	/**
	 * Loads a script from a fixed local path and prints the result's string form.
	 */
	public static void main(String[] args) throws InvalidElementException,
			DocumentException, InvalidValueException, ElementNotFoundException, AttributeNotFoundException, NoDefinedRegisterException {

		Training loadScript = DataLoader.loadScript(new File("D:\\360云盘\\项目\\huawei\\HiTraining\\bittraining\\training.xml"));
		System.out.println(loadScript);
	}
}
