/*
 * Each test calls the parser's entry point and then checks the text files it wrote under each
 * output table's partition directory. The warehouse is reset once per class, not once per test, so
 * all tests share the same output directories.
 */
package com.jz.odps.mr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.time.DateUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs ParseOdps.main on the ODPS local runner against a copy of stubs/warehouse, with log_setting
 * loaded from stubs/log_setting.sql.
 */
public class ParseOdpsTest {
	/**
	 * This is the project's tables directory inside the fresh warehouse copy; copyWarehouse sets
	 * it and rows reads it.
	 */
	private static File tables;

	@BeforeClass
	public static void copyWarehouse() throws IOException {
		File warehouse = new File(System.getProperty("odps.runner.warehouseDir"));
		// Deleting first stops files from an earlier run from mixing with the fixture copy.
		FileUtils.deleteDirectory(warehouse);
		FileUtils.copyDirectory(new File("stubs/warehouse"), warehouse);
		tables = new File(warehouse, System.getProperty("odps.project.name") + "/__tables__");
	}

	private static List<String> rows(String table, String day) throws IOException {
		List<String> rows = new ArrayList<String>();
		// A missing partition directory makes listFiles return null, which fails the loop.
		for (File data : new File(tables, table + "/ctime=" + day).listFiles()) {
			rows.addAll(FileUtils.readLines(data, "UTF-8"));
		}
		// Sorting makes the assertions independent of file order and row order.
		Collections.sort(rows);
		return rows;
	}

	@Test
	public void datedRunSplitsTheDayIntoConfiguredTables() throws Exception {
		// The argument has no dashes, yet the output partition is named 2024-01-05.
		ParseOdps.main(new String[] { "20240105" });

		assertEquals(Arrays.asList("1704412800,s1,u1,appa,home,ios,ok",
				"1704412801,s2,u2,appb,list,android,"), rows("click", "2024-01-05"));
		assertEquals(Arrays.asList("1704412802,s3,u3,appa,Hello"), rows("body_3", "2024-01-05"));
		assertEquals(Arrays.asList("1704412803,s4,u4,appc,2.1", "1704412806,s7,u7,appc,"),
				rows("header", "2024-01-05"));
	}

	@Test
	public void noArgumentRunsYesterday() throws Exception {
		String yesterday = new SimpleDateFormat("yyyy-MM-dd").format(DateUtils.addDays(new Date(), -1));
		// This reuses the 2024-01-05 input as yesterday's, so the expected header rows match the
		// dated test.
		FileUtils.copyDirectory(new File(tables, "app_log/ctime=2024-01-05"),
				new File(tables, "app_log/ctime=" + yesterday));

		ParseOdps.main(new String[0]);

		assertEquals(Arrays.asList("1704412803,s4,u4,appc,2.1", "1704412806,s7,u7,appc,"),
				rows("header", yesterday));
	}

	@Test
	public void malformedDayStopsWithItsMessage() throws Exception {
		try {
			ParseOdps.main(new String[] { "2024/01/05" });
			fail("a malformed day was accepted");
		} catch (RuntimeException e) {
			// Only an exact match of the message counts as a pass.
			assertEquals("请输入的第一个参数为 yyyy-MM-dd 格式的日期", e.getMessage());
		}
	}
}
