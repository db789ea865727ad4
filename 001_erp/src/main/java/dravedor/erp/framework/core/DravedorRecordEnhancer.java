/*
 * Generates at runtime a subclass named "<record class>$Proxy" of a DravedorRecord type and
 * defines it in the record class's class loader. For tables created in the "app" layer, each table
 * field created in the "plg" layer gets a private field with a getter and a setter. The setters
 * for string, decimal, date, time, datetime, blob and clob fields pass the value through the
 * record's doFormat_* method before storing it. The init, insert, update and delete methods are
 * overridden to publish a before event, call the superclass method, then publish an after event,
 * unless the table is temporary. The static helpers use the "$Proxy" suffix to reuse an existing
 * proxy or to map a proxy back to its record class.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.event.ApplicationEvent;
import dravedor.erp.framework.event.ApplicationEventHelper;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.util.ClassUtils;
import dravedor.erp.framework.util.ReflectUtils;
import dravedor.erp.gotmodel.core.GOTHelper;
import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.event.table.DravedorRecordAfterDeleteEvent;
import dravedor.erp.gotmodel.event.table.DravedorRecordAfterInitEvent;
import dravedor.erp.gotmodel.event.table.DravedorRecordAfterInsertEvent;
import dravedor.erp.gotmodel.event.table.DravedorRecordAfterUpdateEvent;
import dravedor.erp.gotmodel.event.table.DravedorRecordBeforeDeleteEvent;
import dravedor.erp.gotmodel.event.table.DravedorRecordBeforeInitEvent;
import dravedor.erp.gotmodel.event.table.DravedorRecordBeforeInsertEvent;
import dravedor.erp.gotmodel.event.table.DravedorRecordBeforeUpdateEvent;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Table;
import dravedor.erp.gotmodel.table.DravedorRecord;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.List;
import java.util.stream.Collectors;

import net.sf.cglib.core.ClassEmitter;
import net.sf.cglib.core.ClassGenerator;
import net.sf.cglib.core.ClassNameReader;
import net.sf.cglib.core.CodeEmitter;
import net.sf.cglib.core.CodeGenerationException;
import net.sf.cglib.core.Constants;
import net.sf.cglib.core.DefaultGeneratorStrategy;
import net.sf.cglib.core.EmitUtils;
import net.sf.cglib.core.Signature;
import net.sf.cglib.core.TypeUtils;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Type;

public class DravedorRecordEnhancer implements ClassGenerator {

	/**
	 * Record class that the proxy extends; it is also used to find the table model and the class
	 * loader.
	 */
	private Class<? extends DravedorRecord> tableEntityClass;

	public DravedorRecordEnhancer(Class<? extends DravedorRecord> tableClass) {
		this.tableEntityClass = tableClass;
	}

	@Override
	public void generateClass(ClassVisitor visitor) throws Exception {
		// Emits a public class with the record class's name plus "$Proxy", extending the record
		// class directly with no interfaces; isEnhanced and loadEnhanceClass depend on this
		// suffix.
		ClassEmitter ce = new ClassEmitter(visitor);
		ce.begin_class(Constants.V1_2, Constants.ACC_PUBLIC,
				tableEntityClass.getName() + "$Proxy", Type.getType(tableEntityClass), null, null);

		// The emitted no-argument constructor only calls super(), so the record class needs a
		// no-argument constructor the subclass can reach.
		EmitUtils.null_constructor(ce);

		// The table model is looked up by the record class's entity id; its layer and field list
		// decide which members are added, and its temporary flag decides whether events are
		// emitted below.
		GOT_Table tableEntity = ObjectContainer.getInstance(GOTManager.class)
				.getTable(GOTHelper.getEntityId(tableEntityClass));
		// Members are generated only for "app"-layer tables, and only for their "plg"-layer
		// fields; fields from any other layer get no generated members.
		if ("app".equals(tableEntity.getCreatedLayer())) {
			List<GOT_Table.TableField> pluginTableFields = tableEntity.getTableFields().stream()
					.filter(field -> "plg".equals(field.getCreatedLayer()))
					.collect(Collectors.toList());

			// 生成属性代码
			for (GOT_Table.TableField tableField : pluginTableFields) {
				Class<?> javaFieldType = null;
				DravedorDataType dataType = tableField.getDravedorDataType();
				// Component fields take the class registered for the extended entity's id, and
				// other types take their mapped Java type; a null result in either case stops
				// generation with an ERPException.
				if (dataType == DravedorDataType.TypeComponent) {// 组件类型
					javaFieldType = ObjectContainer.getInstance(LayerClassLocator.class)
							.getLayerClassById(tableField.getExtendsEntity().getId());
				} else {// 系统定义的数据类型
					javaFieldType = dataType.getJavaType();
				}
				if (javaFieldType == null) {
					throw new ERPException(String.format("暂不支持的数据类型：%s", dataType));
				}

				String javaFieldName = tableField.getName();
				// Dotted names are turned into Java identifiers: the part before the last dot has
				// its dots replaced by underscores and is joined to the last part with "$", so
				// "a.b.amount" becomes "a_b$amount" with accessors getA_b$amount and
				// setA_b$amount.
				if (javaFieldName.contains(".")) {
					String namespace = javaFieldName.substring(0, javaFieldName.lastIndexOf("."));
					String simpleName = javaFieldName.substring(javaFieldName.lastIndexOf(".") + 1);
					javaFieldName = namespace.replace(".", "_") + "$" + simpleName;
				}

				ce.declare_field(Constants.ACC_PRIVATE, javaFieldName, Type.getType(javaFieldType), null);

				String property = TypeUtils.upperFirst(javaFieldName);
				Type propertyType = Type.getType(javaFieldType);
				CodeEmitter e;
				e = ce.begin_method(Constants.ACC_PUBLIC,
						new Signature("get" + property, propertyType, Constants.TYPES_EMPTY), null);
				// Getter body is simply return this.<field>.
				e.load_this();
				e.getfield(javaFieldName);
				e.return_value();
				e.end_method();

				e = ce.begin_method(Constants.ACC_PUBLIC,
						new Signature("set" + property, Type.VOID_TYPE, new Type[] { propertyType }), null);
				// This first this is the target of the final putfield; in the formatted branches a
				// second this is the receiver of the doFormat call, whose result sits on top of it
				// and is then stored.
				e.load_this();
				if (tableField.getDravedorDataType() == DravedorDataType.TypeString) {
					e.load_this();
					// The string and decimal formatters also receive the field's original dotted
					// name, not the Java field name.
					e.push(tableField.getName());
					e.load_arg(0);
					e.invoke_virtual(Type.getType(DravedorRecord.class),
							new Signature("doFormat_String", Type.getType(String.class),
									new Type[] { Type.getType(String.class), Type.getType(String.class) }));
					e.putfield(javaFieldName);
				} else if (tableField.getDravedorDataType() == DravedorDataType.TypeDecimal) {
					e.load_this();
					e.push(tableField.getName());
					e.load_arg(0);
					e.invoke_virtual(Type.getType(DravedorRecord.class),
							new Signature("doFormat_Decimal", Type.getType(BigDecimal.class),
									new Type[] { Type.getType(String.class), Type.getType(BigDecimal.class) }));
					e.putfield(javaFieldName);
				} else if (tableField.getDravedorDataType() == DravedorDataType.TypeDate) {
					e.load_this();
					e.load_arg(0);
					e.invoke_virtual(Type.getType(DravedorRecord.class),
							new Signature("doFormat_Date", Type.getType(Date.class),
									new Type[] { Type.getType(Date.class) }));
					e.putfield(javaFieldName);
				} else if (tableField.getDravedorDataType() == DravedorDataType.TypeTime) {
					e.load_this();
					e.load_arg(0);
					e.invoke_virtual(Type.getType(DravedorRecord.class),
							new Signature("doFormat_Time", Type.getType(Time.class),
									new Type[] { Type.getType(Time.class) }));
					e.putfield(javaFieldName);
				} else if (tableField.getDravedorDataType() == DravedorDataType.TypeDateTime) {
					e.load_this();
					e.load_arg(0);
					e.invoke_virtual(Type.getType(DravedorRecord.class),
							new Signature("doFormat_DateTime", Type.getType(Timestamp.class),
									new Type[] { Type.getType(Timestamp.class) }));
					e.putfield(javaFieldName);
				} else if (tableField.getDravedorDataType() == DravedorDataType.TypeBlob) {
					e.load_this();
					e.load_arg(0);
					e.invoke_virtual(Type.getType(DravedorRecord.class),
							new Signature("doFormat_Blob", Type.getType(byte[].class),
									new Type[] { Type.getType(byte[].class) }));
					e.putfield(javaFieldName);
				} else if (tableField.getDravedorDataType() == DravedorDataType.TypeClob) {
					e.load_this();
					e.load_arg(0);
					e.invoke_virtual(Type.getType(DravedorRecord.class),
							new Signature("doFormat_Clob", Type.getType(String.class),
									new Type[] { Type.getType(String.class) }));
					e.putfield(javaFieldName);
				} else {
					// Any other data type stores the argument unchanged, without a formatter.
					e.load_arg(0);
					e.putfield(javaFieldName);
				}
				e.return_value();
				e.end_method();
			}

		}

		// Each of the four lifecycle methods gets the same override: before event, then the super
		// call, then after event.
		Method[] methods = new Method[] { ReflectUtils.findMethod(tableEntityClass, "init"),
				ReflectUtils.findMethod(tableEntityClass, "insert"),
				ReflectUtils.findMethod(tableEntityClass, "update"),
				ReflectUtils.findMethod(tableEntityClass, "delete") };
		for (Method method : methods) {
			// A final method cannot be overridden by the generated subclass, so generation fails
			// early with a message naming that method.
			if (Modifier.isFinal(method.getModifiers())) {
				throw new IllegalArgumentException(String.format("Table实体%s方法不允许使用final进行修饰", method.getName()));
			}

			CodeEmitter e = ce.begin_method(Constants.ACC_PUBLIC,
					new Signature(method.getName(), Type.VOID_TYPE, Constants.TYPES_EMPTY), null);
			e.load_this();

			// 触发before事件
			Class<?> beforeEventClass = null;
			Class<?> afterEventClass = null;
			if ("init".equals(method.getName())) {
				beforeEventClass = DravedorRecordBeforeInitEvent.class;
				afterEventClass = DravedorRecordAfterInitEvent.class;
			} else if ("insert".equals(method.getName())) {
				beforeEventClass = DravedorRecordBeforeInsertEvent.class;
				afterEventClass = DravedorRecordAfterInsertEvent.class;
			} else if ("update".equals(method.getName())) {
				beforeEventClass = DravedorRecordBeforeUpdateEvent.class;
				afterEventClass = DravedorRecordAfterUpdateEvent.class;
			} else if ("delete".equals(method.getName())) {
				beforeEventClass = DravedorRecordBeforeDeleteEvent.class;
				afterEventClass = DravedorRecordAfterDeleteEvent.class;
			}
			// Events are skipped for temporary tables; the check runs at generation time, so the
			// flag is fixed into the proxy class.
			if (beforeEventClass != null && !tableEntity.isTemporary()) {
				// Emits ApplicationEventHelper.publishApplicationEvent(new <event>(this)), so each
				// event class needs a constructor that takes a DravedorRecord.
				e.new_instance(Type.getType(beforeEventClass));
				e.dup();
				e.load_this();
				e.invoke_constructor(Type.getType(beforeEventClass),
						new Signature("<init>", Type.VOID_TYPE, new Type[] { Type.getType(DravedorRecord.class) }));
				e.invoke_static(Type.getType(ApplicationEventHelper.class), new Signature("publishApplicationEvent",
						Type.VOID_TYPE, new Type[] { Type.getType(ApplicationEvent.class) }));
			}

			// 调用父类方法
			e.load_this();
			// Calls the record class's own implementation non-virtually; if it throws, no handler
			// is emitted, so the after event is not published.
			e.super_invoke(new Signature(method.getName(), Type.VOID_TYPE, Constants.TYPES_EMPTY));

			// 触发after事件
			if (afterEventClass != null && !tableEntity.isTemporary()) {
				e.new_instance(Type.getType(afterEventClass));
				e.dup();
				e.load_this();
				e.invoke_constructor(Type.getType(afterEventClass),
						new Signature("<init>", Type.VOID_TYPE, new Type[] { Type.getType(DravedorRecord.class) }));
				e.invoke_static(Type.getType(ApplicationEventHelper.class), new Signature("publishApplicationEvent",
						Type.VOID_TYPE, new Type[] { Type.getType(ApplicationEvent.class) }));
			}

			e.return_value();
			e.end_method();
		}

		ce.end_class();
	}

	@SuppressWarnings("unchecked")
	public Class<? extends DravedorRecord> createClass() {
		try {
			// The default strategy drives generateClass through a class writer and returns the
			// finished bytecode.
			byte[] byteCode = DefaultGeneratorStrategy.INSTANCE.generate(this);
			// The name is read back from the bytecode, and the class is defined in the record
			// class's loader so the proxy can resolve its superclass.
			String className = ClassNameReader.getClassName(new ClassReader(byteCode));
			return (Class<? extends DravedorRecord>) net.sf.cglib.core.ReflectUtils
					.defineClass(className, byteCode, tableEntityClass.getClassLoader());
		} catch (RuntimeException e) {
			throw e;
		} catch (Error e) {
			throw e;
		} catch (Exception e) {
			throw new CodeGenerationException(e);
		}
	}

	/**
	 * Recognises a proxy only by type and name: any DravedorRecord subclass whose simple name ends
	 * in "$Proxy" counts, and null gives false.
	 */
	public static boolean isEnhanced(Class<?> type) {
		if (type == null) {
			return false;
		}
		if (DravedorRecord.class.isAssignableFrom(type)) {
			if (type.getSimpleName().endsWith("$Proxy")) {
				return true;
			}
		}
		return false;
	}

	public static Class<?> loadEnhanceClass(Class<? extends DravedorRecord> recordClass) {
		// A proxy passed in is returned as it is instead of being proxied a second time.
		if (isEnhanced(recordClass)) {
			return recordClass;
		}

		String enhanceClassName = recordClass.getName() + "$Proxy";
		try {
			// A proxy already loadable under that name is reused; only a ClassNotFoundException
			// leads to generating and defining a new one.
			return ClassUtils.loadClass(enhanceClassName);
		} catch (ClassNotFoundException e) {
			DravedorRecordEnhancer enhancer = new DravedorRecordEnhancer(recordClass);
			return enhancer.createClass();
		}
	}

	/**
	 * Maps a proxy back to the record class it extends, so Order$Proxy gives Order; null gives
	 * null and any other class is returned unchanged.
	 */
	public static Class<?> getActualClass(Class<?> enhanceRecordClass) {
		if (enhanceRecordClass == null) {
			return null;
		}
		if (DravedorRecord.class.isAssignableFrom(enhanceRecordClass)) {
			if (isEnhanced(enhanceRecordClass)) {
				return enhanceRecordClass.getSuperclass();
			}
		}
		return enhanceRecordClass;
	}

	/**
	 * Gives the same bytecode that createClass defines, but returns it without defining a class;
	 * checked exceptions propagate unwrapped.
	 */
	public byte[] createClassBytes() throws Exception {
		return DefaultGeneratorStrategy.INSTANCE.generate(this);
	}
}
