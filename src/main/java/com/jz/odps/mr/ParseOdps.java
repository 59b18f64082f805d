/*
 * Runs an ODPS MapReduce job that splits one day's partition of app_log into per-event output
 * tables. main loads each event type's column names from the MySQL log_setting table through
 * initEventMap and registers one labelled output table per type. It passes the name lists to the
 * reducers serialized in the job setting eventMapStr. The mapper keys each six-column row by its
 * target table, adding sid, app and ts for body and header rows so that duplicates meet in one
 * reduce call. The reducer rebuilds the lists, spreads each row's key:value data into columns and
 * writes to the table named by the key prefix.
 */
package com.jz.odps.mr;

import com.aliyun.odps.data.Record;
import com.aliyun.odps.data.TableInfo;
import com.aliyun.odps.mapred.JobClient;
import com.aliyun.odps.mapred.Mapper;
import com.aliyun.odps.mapred.MapperBase;
import com.aliyun.odps.mapred.Reducer;
import com.aliyun.odps.mapred.ReducerBase;
import com.aliyun.odps.mapred.conf.JobConf;
import com.aliyun.odps.mapred.utils.InputUtils;
import com.aliyun.odps.mapred.utils.OutputUtils;
import com.aliyun.odps.mapred.utils.SchemaUtils;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;

public class ParseOdps {
	public static class MyMapper extends MapperBase {
		/**
		 * Created once in setup; iden is refilled and reused for every map call.
		 */
		Record iden;
		Record content;

		@Override
	    public void setup(Mapper.TaskContext context) throws IOException {
	        iden = context.createMapOutputKeyRecord();
	        content = context.createMapOutputValueRecord();
	    }
	    
		@Override
		public void map(long recordNum, Record record, Mapper.TaskContext context)
				throws IOException {
			content = record;

			// Malformed rows are keyed "error"; the reducer drops them unless eventMap holds a
			// table of that name.
			if (record.getColumnCount() != 6) {
				iden.set(new Object[] { "error" });
			} else {
				String type = record.getString(0);
				String sid = record.getString(2);
				String app = record.getString(4);
				String data = record.getString(5);
				
				String ts = "0";
				String table = type;

				// body/header rows get sid, app and ts appended so identical entries group together
				if ("body".equals(type) || "header".equals(type)) {
					// data holds comma-separated key:value pairs; null data is scanned as empty,
					// and items without exactly one colon are skipped.
					for (String item : StringUtils.splitPreserveAllTokens(StringUtils.defaultString(data),
							",")) {
						String[] arr = StringUtils.splitPreserveAllTokens(item,
								":");
						
						if (arr.length == 2) {
							if("body".equals(type) && StringUtils.equals(arr[0],"t")){
								table += "_" + arr[1];
							}
							
							if(StringUtils.equals(arr[0],"ts")){
								ts = arr[1];
							}
							
							// Stops once the table is no longer plain "body" and ts is nonzero; a
							// header row therefore stops at its first nonzero ts, while a body row
							// keeps scanning until it has both t and ts.
							if(!(StringUtils.equals("body",table) || StringUtils.equals("0",ts))){
								break;
							}
						}
					}
					
					// E.g. type body, data "t:click,ts:9", sid s1, app a gives key
					// "body_click||s1_a__9"; with no ts the suffix ends in "__0".
					table += "||" + sid + "_" + app + "__" + ts;
				} 

				// Other types are keyed by the bare type, so all rows of one type share a single
				// reduce group.
				iden.set(new Object[] { table });
			}
			
			context.write(iden, content);
		}
	}

	public static class MyReducer extends ReducerBase {
		/**
		 * Both maps are keyed by output table name, which is also the output label.
		 */
		private Map<String, List<String>> eventMap = null;
		private Map<String, Record> recordMap = null;

		@Override
		public void setup(Reducer.TaskContext context) throws IOException {
			eventMap = new HashMap<String, List<String>>();
			recordMap = new HashMap<String, Record>();

			String eventMapStr = context.getJobConf().get("eventMapStr");
			// Parses the format built in main, e.g. "body_click||a$b;" gives body_click -> [a, b].
			for (String item : StringUtils.split(eventMapStr, ";")) {
				String[] kv = StringUtils.splitByWholeSeparator(item,
						"||");

				if (kv.length == 2) {
					eventMap.put(kv[0],
							Arrays.asList(StringUtils.split(kv[1], "$")));

					// One output record per table, reused for every row and reduce call, so each
					// write overwrites the previous values.
					recordMap.put(kv[0],
							context.createOutputRecord(kv[0]));
				}
			}
		}

		@Override
		public void reduce(Record keyRecord, Iterator<Record> values,
				Reducer.TaskContext context) throws IOException {

			/*
			 * keyRecord 分区key，作用为确定输出到哪个分区
			 * values 对应分区key的数组
			 */
			String key = keyRecord.getString(0);

			// Drops the "||sid_app__ts" suffix so body and header keys resolve to their table
			// label.
			if (StringUtils.isNotEmpty(key)) {
				key = StringUtils.splitByWholeSeparatorPreserveAllTokens(
						key, "||")[0];
			}

			if (!eventMap.containsKey(key)) {
				return;
			}

			List<String> nameList = eventMap.get(key);
			if (nameList == null) {
				return;
			}

			Record result = recordMap.get(key);
			if (result == null) {
				return;
			}

			while (values.hasNext()) {
				Record line = values.next();

				String dataSeparator = ",";

				if (line.getColumnCount() != 6) {
					System.out.println("errorLine:" + line.toString());
					continue;
				}
				
				if(line.get(4) == null){
					System.out.println("errorLine:" + line.toString());
					continue;
				}

				// Output columns 0 to 3 take server_time, sid, uid and the lowercased app; the
				// type and raw data columns are not copied as is.
				result.set(0, line.get(1));
				result.set(1, line.get(2));
				result.set(2, line.get(3));
				result.set(3, StringUtils.lowerCase(line.get(4).toString()));

				String data = line.getString(5);

				Map<String, String> lineMap = new HashMap<String, String>();
				for (String item : StringUtils.splitPreserveAllTokens(StringUtils.defaultString(data),
						dataSeparator)) {
					String[] kv = StringUtils.splitPreserveAllTokens(item, ":");
					if (kv.length == 2) {
						// Keys are lowercased to match the lowercased key_name values; a repeated
						// key keeps its last value.
						lineMap.put(StringUtils.lowerCase(kv[0]), kv[1]);
					}
				}

				// Configured names fill columns from index 4 onward in log_setting id order; names
				// beyond the output schema's width are ignored.
				int i = 4;
				for (String name : nameList) {
					String value = lineMap.get(name);

					// A missing platform becomes "android", but a present empty value such as
					// "platform:" stays empty.
					if (StringUtils.equals("platform", name) && value == null) {
						value = "android";
					}

					if (value == null) {
						value = "";
					}

					if (i >= result.getColumnCount()) {
						break;
					}
					result.set(i, value);
					i++;
				}

				context.write(result, key);
				
				// Body and header groups share sid, app and ts, so only the first valid row is
				// written and duplicates collapse into one output row.
				if(StringUtils.startsWith(key,"body") || StringUtils.equals(key, "header")){
					return;
				}
			}
		}
	}

	public static void main(String[] args) throws Exception {
		String taskTime = null;
		
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		
		// Accepts yyyy-MM-dd or yyyyMMdd and normalizes both to yyyy-MM-dd for the partition
		// value.
		if (args.length > 0) { 
			taskTime = args[0]; 
			
			try{
				taskTime = df.format(DateUtils.parseDate(taskTime, new String[]{"yyyy-MM-dd","yyyyMMdd"}));
			}catch(ParseException err){
				throw new RuntimeException("请输入的第一个参数为 yyyy-MM-dd 格式的日期");
			}
		}else{
			// With no argument, the job processes the previous day by the local clock.
			taskTime = df.format(DateUtils.addDays(new Date(), -1)); 
		}
		
		System.out.println("taskTime:" + taskTime);

		JobConf job = new JobConf();

		job.setMapperClass(MyMapper.class);
		job.setReducerClass(MyReducer.class);

		job.setMapOutputKeySchema(SchemaUtils.fromString("iden:string"));
		job.setMapOutputValueSchema(SchemaUtils
				.fromString("type:string,server_time:string,sid:string,uid:string,app:string,data:string"));

		// Reads only the app_log partition whose ctime equals taskTime.
		InputUtils.addTable(
				TableInfo.builder().tableName("app_log")
						.partSpec(convertPartSpecToMap(taskTime)).build(), job);

		Map<String, List<String>> eventMap = initEventMap();
		// Each output table gets the same ctime partition and is labelled by its own name,
		// matching createOutputRecord(kv[0]) and context.write(result, key) in the reducer.
		for (String table : eventMap.keySet()) {
			OutputUtils.addTable(
					TableInfo.builder().tableName(table)
							.partSpec(convertPartSpecToMap(taskTime))
							.label(table).build(), job);
		}

		StringBuilder sb = new StringBuilder();
		// Table names and key names must not contain "||", "$" or ";", since the reducer splits on
		// these.
		for (Map.Entry<String, List<String>> entry : eventMap.entrySet()) {
			sb.append(entry.getKey()).append("||")
					.append(StringUtils.join(entry.getValue(),"$")).append(";");
		}

		String eventMapStr = sb.toString();
		System.out.println(eventMapStr);

		job.set("eventMapStr", eventMapStr);

		JobClient.runJob(job);
	}

	/**
	 * The partition spec has a single column, ctime.
	 */
	public static LinkedHashMap<String, String> convertPartSpecToMap(
			String dt) {
		LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
		map.put("ctime", dt);
		return map;
	}

	public static Map<String, List<String>> initEventMap() {
		Map<String, List<String>> eventMap = new HashMap<String, List<String>>();

		String driver = "com.mysql.jdbc.Driver";// MySQL驱动
        // Connection settings can be overridden through the system properties jdbc.url, jdbc.user
        // and jdbc.password.
        String url = System.getProperty("jdbc.url", "jdbc:mysql://db.example:3306/franchise_tongji?autoReconnect=true&useUnicode=true&characterEncoding=utf8&noAccessToProcedureBodies=true");
        String user = System.getProperty("jdbc.user", "db_user"); // 用户名
        String password = System.getProperty("jdbc.password", "<DB_PASSWORD>"); // 密码
        
        ResultSet rs = null;
        Connection  conn = null;
		try {
			Class.forName(driver); // MySQL驱动
			conn = DriverManager.getConnection(url, user, password); // 创建连接
			
			if (!conn.isClosed())
				System.out.println("Succeeded connecting to the Database!");
			
			Statement statement = conn.createStatement(); // 创建Statement对象
			// Ordering by id fixes the column order of each type's name list.
			String sql = "SELECT `type`,`key_name` FROM `log_setting` ORDER BY id ASC"; // 要执行的SQL

			rs = statement.executeQuery(sql); // 创建数据对象
			while (rs.next()) {
				String type = rs.getString("type");
				String key_name = StringUtils.lowerCase(rs.getString("key_name"));
				// Groups key names under their type, appending in query order.
				if (eventMap.get(type) == null) {
					List<String> keyList = new ArrayList<String>();
					keyList.add(key_name);
					eventMap.put(type, keyList);
				} else {
					eventMap.get(type).add(key_name);
				}
			}
			return eventMap;
		} catch (Exception e) {
			e.printStackTrace();
            throw new RuntimeException(e);
		} finally {
			// Close errors are only printed so they do not mask the result or the original
			// exception.
			if (rs != null)
				try{
					rs.close();
				} catch(Exception err){
					err.printStackTrace();
				}
			if (conn != null)
				try{
					conn.close();
				} catch(Exception err){
					err.printStackTrace();
				}
		}
	}

}
